/*
 * Stand-in for the host platform: the entry point for building DataSets in code.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {

	private Algo() {
	}

	public static Algo create(String name) {
		return new Algo();
	}

	public DataSet createDataSet(Iterator<Row> rows, RowMeta rowMeta) {
		List<Object[]> values = new ArrayList<>();
		rows.forEachRemaining(row -> values.add(RowUtil.toArray(row)));
		return DataSet.fromRows(rowMeta, values);
	}
}
