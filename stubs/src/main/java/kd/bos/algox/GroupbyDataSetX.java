/*
 * Stand-in for the host platform: a DataSetX grouped by some fields, to be reduced group by group.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSetX {

	private final DataSetX source;
	private final int[] keys;

	GroupbyDataSetX(DataSetX source, String[] fields) {
		this.source = source;
		this.keys = Arrays.stream(fields).mapToInt(f -> source.getRowMeta().getFieldIndex(f)).toArray();
	}

	/** One reduce call per group of rows with equal keys, in the order the groups first appear. */
	public DataSetX reduceGroup(GroupReduceFunction function) {
		Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
		for (RowX row : source.getRows()) {
			List<Object> key = new ArrayList<>();
			for (int index : keys) {
				key.add(row.get(index));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		List<RowX> result = new ArrayList<>();
		for (List<RowX> group : groups.values()) {
			function.reduce(group, result::add);
		}
		return new DataSetX(function.getResultRowMeta(), result);
	}
}
