/*
 * Stand-in for the host platform's report framework: transform helpers.
 */
package kd.bplat.scmc.report.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class TransformUtil {

	/** The index of each listed column in the row meta; a column the meta lacks gets no entry. */
	public static Map<String, Integer> buildIndexs(RowMeta rowMeta, List<String> columns) {
		Map<String, Integer> indexs = new LinkedHashMap<>();
		for (String column : columns) {
			int index = rowMeta.getFieldIndex(column, false);
			if (index >= 0) {
				indexs.put(column, index);
			}
		}
		return indexs;
	}
}
