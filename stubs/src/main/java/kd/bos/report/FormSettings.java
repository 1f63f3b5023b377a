/*
 * Stand-in for the host platform: the settings of a report form, read with gson from
 * "forms/<form id>.json" on the class path. They name the plug-in, the query and the report's
 * handle, and give the filter fields, the report columns and the source blocks.
 */
package kd.bos.report;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;

public class FormSettings {

	/** another form whose settings this one shares */
	public String base;
	public String plugin;
	public String query;
	public String handle;
	public List<Field> fields = new ArrayList<>();
	public List<Column> columns = new ArrayList<>();
	public List<Block> blocks = new ArrayList<>();

	/** A filter field: text, date, decimal, boolean, basedata or mulbasedata (with its entity). */
	public static class Field {
		public String key;
		public String type;
		public String entity;
		public String value;
	}

	/** A report column: text, long, int, decimal, date, boolean or basedata (with its entity). */
	public static class Column {
		public String key;
		public String caption;
		public String type;
		public String entity;
		public boolean showkey;
		public boolean sumkey;
		public boolean amount;

		public String sqlType() {
			switch (type) {
				case "basedata":
					return DB.columns(entity).get("id");
				case "long":
					return "BIGINT";
				case "int":
					return "INTEGER";
				case "decimal":
					return "DECIMAL(38,10)";
				case "date":
					return "TIMESTAMP";
				case "boolean":
					return "BOOLEAN";
				default:
					return "VARCHAR";
			}
		}
	}

	/** A source block: the entity, its base filter ([property, operator, value] triples, and-ed) and its column map. */
	public static class Block {
		public String entity;
		public List<List<Object>> filter = new ArrayList<>();
		public Map<String, String> cols = new LinkedHashMap<>();

		public QFilter dataFs() {
			QFilter dataFs = new QFilter("1", "=", 1);
			for (List<Object> condition : filter) {
				dataFs.and((String) condition.get(0), (String) condition.get(1), condition.get(2));
			}
			return dataFs;
		}
	}

	public static FormSettings load(String formId) {
		try (InputStream in = FormSettings.class.getResourceAsStream("/forms/" + formId + ".json")) {
			if (in == null) {
				return null;
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				FormSettings settings = new Gson().fromJson(reader, FormSettings.class);
				return settings.base == null ? settings : load(settings.base);
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Field field(String key) {
		return fields.stream().filter(f -> f.key.equals(key)).findFirst().orElse(null);
	}

	public Column column(String key) {
		return columns.stream().filter(c -> c.key.equals(key)).findFirst().orElse(null);
	}

	public Set<String> columnKeys(Predicate<Column> test) {
		Set<String> keys = new LinkedHashSet<>();
		columns.stream().filter(test).forEach(c -> keys.add(c.key));
		return keys;
	}

	public List<AbstractReportColumn> reportColumns() {
		List<AbstractReportColumn> reportColumns = new ArrayList<>();
		for (Column column : columns) {
			ReportColumn reportColumn = new ReportColumn();
			reportColumn.setFieldKey(column.key);
			reportColumn.setCaption(new LocaleString("zh_CN", column.caption));
			reportColumn.setFieldType(column.type);
			reportColumns.add(reportColumn);
		}
		return reportColumns;
	}
}
