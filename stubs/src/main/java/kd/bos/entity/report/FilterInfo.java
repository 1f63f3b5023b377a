/*
 * Stand-in for the host platform: the filter values of a report query and its column header filters.
 */
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

	private final Map<String, Object> values;
	private final List<QFilter> headFilters;

	public FilterInfo(Map<String, Object> values, List<QFilter> headFilters) {
		this.values = values;
		this.headFilters = headFilters;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public List<QFilter> getHeadFilters() {
		return headFilters;
	}
}
