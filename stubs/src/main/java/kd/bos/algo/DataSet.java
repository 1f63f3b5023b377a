/*
 * Stand-in for the host platform: a relational data set. Each DataSet is a table of the embedded H2
 * database; each operation is SQL over it that gives a new DataSet and leaves this one as it was.
 * Expressions and select entries go to H2 as the code wrote them.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row> {

	private static final AtomicLong COUNTER = new AtomicLong();

	private final String table;
	private final RowMeta rowMeta;
	private Iterator<Row> cursor;

	private DataSet(String table) {
		this.table = table;
		try (Statement st = DB.connection().createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + table + " LIMIT 0")) {
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			DataType[] types = new DataType[names.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = md.getColumnLabel(i + 1).toLowerCase();
				types[i] = DataType.of(md.getColumnType(i + 1));
			}
			this.rowMeta = new RowMeta(names, types);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A DataSet holding the result of a query. */
	public static DataSet fromSql(String sql, List<Object> params) {
		String table = "ds_" + COUNTER.incrementAndGet();
		DB.execute("CREATE TABLE " + table + " AS " + sql, params);
		return new DataSet(table);
	}

	/** A DataSet holding the given rows. */
	public static DataSet fromRows(RowMeta rowMeta, List<Object[]> rows) {
		String table = "ds_" + COUNTER.incrementAndGet();
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			columns.add(DB.quote(rowMeta.getFieldNames()[i]) + " " + rowMeta.getFieldDataType(i).getSqlType());
		}
		DB.execute("CREATE TABLE " + table + " (" + String.join(", ", columns) + ")", null);
		String insert = "INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		for (Object[] row : rows) {
			DB.execute(insert, Arrays.asList(row));
		}
		return new DataSet(table);
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		List<Row> rows = new ArrayList<>();
		for (Object[] values : DB.query("SELECT * FROM " + table + " ORDER BY _ROWID_", null, null)) {
			rows.add(new Row(rowMeta, values));
		}
		return rows.iterator();
	}

	public boolean hasNext() {
		if (cursor == null) {
			cursor = iterator();
		}
		return cursor.hasNext();
	}

	public Row next() {
		hasNext();
		return cursor.next();
	}

	public boolean isEmpty() {
		return DB.query("SELECT 1 FROM " + table + " LIMIT 1", null, null).isEmpty();
	}

	public void close() {
		DB.execute("DROP TABLE IF EXISTS " + table, null);
	}

	public DataSet copy() {
		return derive("SELECT * FROM " + table + " ORDER BY _ROWID_");
	}

	public DataSet distinct() {
		String all = columns(Arrays.asList(rowMeta.getFieldNames()));
		return derive("SELECT " + all + " FROM " + table + " GROUP BY " + all + " ORDER BY MIN(_ROWID_)");
	}

	public DataSet top(int count) {
		return derive("SELECT * FROM " + table + " ORDER BY _ROWID_ LIMIT " + count);
	}

	/** The rows of this DataSet, then those of the other, matched by position. */
	public DataSet union(DataSet other) {
		return derive("SELECT " + columns(Arrays.asList(rowMeta.getFieldNames())) + " FROM (SELECT a.*, 1 AS \"_part\", a._ROWID_ AS \"_row\" FROM "
				+ table + " a UNION ALL SELECT b.*, 2, b._ROWID_ FROM " + other.table + " b) ORDER BY \"_part\", \"_row\"");
	}

	public DataSet orderBy(String[] fields) {
		return derive("SELECT * FROM " + table + " ORDER BY " + String.join(", ", fields) + ", _ROWID_");
	}

	/** Sets a field (added at the end when missing) to an expression over the row. */
	public DataSet updateField(String field, String expression) {
		List<String> items = new ArrayList<>();
		boolean found = false;
		for (String name : rowMeta.getFieldNames()) {
			found |= name.equalsIgnoreCase(field);
			items.add(name.equalsIgnoreCase(field) ? "(" + expression + ") AS " + DB.quote(field) : DB.quote(name));
		}
		if (!found) {
			items.add("(" + expression + ") AS " + DB.quote(field));
		}
		return derive("SELECT " + String.join(", ", items) + " FROM " + table + " ORDER BY _ROWID_");
	}

	/** Adds a field holding the running balance (cumulative sum) of another. */
	public DataSet addBalanceField(String field, String newField) {
		return derive("SELECT *, SUM(" + DB.quote(field) + ") OVER (ORDER BY _ROWID_) AS " + DB.quote(newField)
				+ " FROM " + table + " ORDER BY _ROWID_");
	}

	public DataSet removeFields(String... fields) {
		List<String> removed = Arrays.stream(fields).map(String::toLowerCase).collect(Collectors.toList());
		List<String> kept = Arrays.stream(rowMeta.getFieldNames()).filter(f -> !removed.contains(f)).collect(Collectors.toList());
		return derive("SELECT " + columns(kept) + " FROM " + table + " ORDER BY _ROWID_");
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	public JoinDataSet leftJoin(DataSet right) {
		return new JoinDataSet(this, right);
	}

	String table() {
		return table;
	}

	static String columns(List<String> names) {
		return names.stream().map(DB::quote).collect(Collectors.joining(", "));
	}

	static DataSet derive(String sql) {
		return fromSql(sql, null);
	}
}
