/*
 * Stand-in for the host platform: one row of a DataSet.
 */
package kd.bos.algo;

public class Row {

	private final RowMeta rowMeta;
	final Object[] values;

	public Row(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	private Object get(String field) {
		return values[rowMeta.getFieldIndex(field)];
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : ((Number) value).longValue();
	}
}
