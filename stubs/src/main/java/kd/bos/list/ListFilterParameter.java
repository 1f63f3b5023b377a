/*
 * Stand-in for the host platform: the filters a list opens with; each setFilter adds one.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private final List<QFilter> qFilters = new ArrayList<>();

	public void setFilter(QFilter filter) {
		qFilters.add(filter);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
