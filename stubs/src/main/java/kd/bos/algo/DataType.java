/*
 * Stand-in for the host platform: the data type of a DataSet field.
 */
package kd.bos.algo;

import java.sql.Types;

public class DataType {

	public static final DataType StringType = new DataType("String", "VARCHAR");
	public static final DataType LongType = new DataType("Long", "BIGINT");
	public static final DataType IntegerType = new DataType("Integer", "INTEGER");
	public static final DataType BigDecimalType = new DataType("BigDecimal", "DECIMAL(38,10)");
	public static final DataType DateType = new DataType("Date", "TIMESTAMP");
	public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");

	private final String name;
	private final String sqlType;

	private DataType(String name, String sqlType) {
		this.name = name;
		this.sqlType = sqlType;
	}

	public String getName() {
		return name;
	}

	public String getSqlType() {
		return sqlType;
	}

	/** The type of a JDBC column; a column of nulls only is taken as text. */
	public static DataType of(int jdbcType) {
		switch (jdbcType) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return BigDecimalType;
			case Types.BIGINT:
				return LongType;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return IntegerType;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DateType;
			case Types.BOOLEAN:
			case Types.BIT:
				return BooleanType;
			default:
				return StringType;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
