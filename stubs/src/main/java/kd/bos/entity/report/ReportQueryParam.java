/*
 * Stand-in for the host platform: the parameters of one report query.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

	private final Map<String, Object> customParam = new HashMap<>();
	private final FilterInfo filter;

	public ReportQueryParam(FilterInfo filter) {
		this.filter = filter;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public FilterInfo getFilter() {
		return filter;
	}
}
