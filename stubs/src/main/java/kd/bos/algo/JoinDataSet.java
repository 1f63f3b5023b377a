/*
 * Stand-in for the host platform: a left join of two DataSets being built.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final List<String> conditions = new ArrayList<>();
	private final List<String> items = new ArrayList<>();

	JoinDataSet(DataSet left, DataSet right) {
		this.left = left;
		this.right = right;
	}

	public JoinDataSet on(String leftField, String rightField) {
		conditions.add("a." + DB.quote(leftField) + " = b." + DB.quote(rightField));
		return this;
	}

	/** The fields to keep from each side; an entry may carry an alias ("afteramount beginamount"). */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		addItems("a.", leftFields);
		addItems("b.", rightFields);
		return this;
	}

	private void addItems(String alias, String[] fields) {
		for (String field : fields) {
			String[] words = field.trim().split("\\s+");
			items.add(alias + DB.quote(words[0]) + " AS " + DB.quote(words[words.length - 1]));
		}
	}

	public DataSet finish() {
		return DataSet.derive("SELECT " + String.join(", ", items) + " FROM " + left.table() + " a LEFT JOIN "
				+ right.table() + " b ON " + String.join(" AND ", conditions) + " ORDER BY a._ROWID_, b._ROWID_");
	}
}
