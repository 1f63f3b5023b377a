/*
 * Stand-in for the host platform: one row of a DataSetX, read and changed by field index.
 */
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.db.DB;

public class RowX {

	private final Object[] values;

	public RowX(Object[] values) {
		this.values = values;
	}

	public RowX(int fieldCount) {
		this(new Object[fieldCount]);
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public String getString(int index) {
		return values[index] == null ? null : values[index].toString();
	}

	public Long getLong(int index) {
		return values[index] == null ? null : ((Number) values[index]).longValue();
	}

	public BigDecimal getBigDecimal(int index) {
		return DB.decimal(values[index]);
	}

	/** The row's values, for the host's conversions. */
	public Object[] values() {
		return values;
	}
}
