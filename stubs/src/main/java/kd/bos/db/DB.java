/*
 * Stand-in for the host platform: the embedded H2 database that takes the place of the platform's
 * database. One in-memory database per process, created on first use from schema.sql.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DB {

	private static final String URL = "jdbc:h2:mem:occba;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

	private static Connection connection;

	/** table -> (column -> type name), in column order */
	private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();

	/** table -> (reference column -> referenced table) */
	private static final Map<String, Map<String, String>> REFERENCES = new HashMap<>();

	private DB() {
	}

	public static synchronized Connection connection() {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection(URL);
				createSchema();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return connection;
	}

	/** Drops every table and row and creates the schema again, for a fresh start. */
	public static synchronized void reset() {
		try (Statement st = connection().createStatement()) {
			st.execute("DROP ALL OBJECTS");
			createSchema();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void createSchema() throws SQLException {
		COLUMNS.clear();
		REFERENCES.clear();
		try (Statement st = connection.createStatement()) {
			// Empty references hold 0, as on the platform, so foreign keys only describe the paths.
			st.execute("SET REFERENTIAL_INTEGRITY FALSE");
			st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
	}

	public static void execute(String sql, List<Object> params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
		}
	}

	/** Runs a query and gives its column labels (lower case) and rows. */
	public static List<Object[]> query(String sql, List<Object> params, List<String> labels) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			if (labels != null) {
				for (int i = 1; i <= count; i++) {
					labels.add(md.getColumnLabel(i).toLowerCase());
				}
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
		}
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, jdbcValue(params.get(i)));
			}
		}
		return ps;
	}

	private static Object jdbcValue(Object value) {
		return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
	}

	public static boolean exists(String table) {
		return !columns(table).isEmpty();
	}

	/** The columns of a table or view, lower case, in order, with their SQL type names. */
	public static synchronized Map<String, String> columns(String table) {
		return COLUMNS.computeIfAbsent(table.toLowerCase(), t -> {
			Map<String, String> cols = new LinkedHashMap<>();
			for (Object[] row : query("SELECT column_name, data_type FROM information_schema.columns"
					+ " WHERE table_schema = 'public' AND table_name = ? ORDER BY ordinal_position", List.of(t), null)) {
				cols.put(((String) row[0]).toLowerCase(), (String) row[1]);
			}
			return cols;
		});
	}

	/** The table a reference column points to, from the foreign keys of schema.sql, or null. */
	public static synchronized String reference(String table, String column) {
		return REFERENCES.computeIfAbsent(table.toLowerCase(), t -> {
			Map<String, String> refs = new HashMap<>();
			try (ResultSet rs = connection().getMetaData().getImportedKeys(null, "public", t)) {
				while (rs.next()) {
					refs.put(rs.getString("FKCOLUMN_NAME").toLowerCase(), rs.getString("PKTABLE_NAME").toLowerCase());
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return refs;
		}).get(column.toLowerCase());
	}

	/** A new primary key for a row of the table. */
	public static long newId(String table) {
		Object max = query("SELECT COALESCE(MAX(\"id\"), 0) FROM " + table, null, null).get(0)[0];
		return ((Number) max).longValue() + 1;
	}

	public static String quote(String name) {
		return "\"" + name.toLowerCase() + "\"";
	}

	public static BigDecimal decimal(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}
}
