/*
 * Stand-in for the host platform: a data set worked on row by row, held in memory as a list of
 * RowX with its RowMeta. Each operation gives a new DataSetX.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class DataSetX {

	private final RowMeta rowMeta;
	private final List<RowX> rows;

	public DataSetX(RowMeta rowMeta, List<RowX> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public static DataSetX fromDataSet(DataSet dataSet) {
		List<RowX> rows = new ArrayList<>();
		for (Row row : dataSet) {
			rows.add(new RowX(RowUtil.toArray(row)));
		}
		return new DataSetX(dataSet.getRowMeta(), rows);
	}

	public DataSet toDataSet() {
		List<Object[]> values = new ArrayList<>();
		rows.forEach(row -> values.add(row.values()));
		return DataSet.fromRows(rowMeta, values);
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public List<RowX> getRows() {
		return rows;
	}

	public DataSetX map(MapFunction function) {
		List<RowX> result = new ArrayList<>();
		rows.forEach(row -> result.add(function.map(new RowX(row.values().clone()))));
		return new DataSetX(function.getResultRowMeta(), result);
	}

	public DataSetX filter(FilterFunction function) {
		List<RowX> result = new ArrayList<>();
		rows.stream().filter(function::test).forEach(result::add);
		return new DataSetX(rowMeta, result);
	}

	public GroupbyDataSetX groupBy(String[] fields) {
		return new GroupbyDataSetX(this, fields);
	}

	/** Sorts by the fields, each with an optional "asc" or "desc"; nulls come first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataSetX orderBy(String[] fields) {
		Comparator<RowX> order = (a, b) -> 0;
		for (String field : fields) {
			String[] words = field.trim().split("\\s+");
			int index = rowMeta.getFieldIndex(words[0]);
			Comparator<RowX> byField = Comparator.comparing(row -> (Comparable) row.get(index),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
		}
		List<RowX> result = new ArrayList<>(rows);
		result.sort(order);
		return new DataSetX(rowMeta, result);
	}
}
