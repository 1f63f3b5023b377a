/*
 * Stand-in for the host platform: row helpers.
 */
package kd.bos.algo;

public class RowUtil {

	public static Object[] toArray(Row row) {
		return row.values.clone();
	}
}
