/*
 * Stand-in for the host platform: a DataSet being grouped; each sum adds a summed field.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;

public class GroupbyDataSet {

	private final DataSet source;
	private final String[] keys;
	private final List<String> sums = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String field) {
		sums.add("SUM(" + DB.quote(field) + ") AS " + DB.quote(field));
		return this;
	}

	/** The key fields, then the sums, one row per group in the order the groups first appear. */
	public DataSet finish() {
		String keyList = DataSet.columns(Arrays.asList(keys));
		List<String> items = new ArrayList<>(Arrays.asList(keyList));
		items.addAll(sums);
		return DataSet.derive("SELECT " + String.join(", ", items) + " FROM " + source.table() + " GROUP BY " + keyList
				+ " ORDER BY MIN(_ROWID_)");
	}
}
