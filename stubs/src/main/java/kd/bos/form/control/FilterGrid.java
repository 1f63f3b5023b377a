/*
 * Stand-in for the host platform: the common filter of a report, one filter column per report column.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {

	private List<Map<String, Object>> filterColumns;

	public FilterGrid(String key, List<Map<String, Object>> filterColumns) {
		super(key);
		this.filterColumns = filterColumns;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}
}
