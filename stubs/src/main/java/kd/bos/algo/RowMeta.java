/*
 * Stand-in for the host platform: the field names and types of a DataSet's rows.
 */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fieldNames;
	private final DataType[] dataTypes;

	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		this.fieldNames = fieldNames;
		this.dataTypes = dataTypes;
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public DataType getFieldDataType(int index) {
		return dataTypes[index];
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** The index of a field, matched without regard to case; -1 for a missing one unless it must exist. */
	public int getFieldIndex(String name, boolean mustExist) {
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (mustExist) {
			throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fieldNames));
		}
		return -1;
	}
}
