package kd.occ.ocbase.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class F7Utils {

	/**
	 * Adds a filter to the list the base data picker shows.
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		// Must be called in the before-select event, before the picker's list opens.
		e.getFormShowParameter().getListFilterParameter().setFilter(filter);
	}
}
