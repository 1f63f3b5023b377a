/*
 * Extends the template query so that each call copies the filter's head filters into the
 * BusinessAccountRptParam stored in the custom params under its class name; the handle can then
 * use them.
 */
package kd.occ.occba.report.businessaccount;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public final class BusinessAccountRptQuery extends AbstractReportQuery {

	@Override
	public ReportQueryParam getQueryParam() {
		ReportQueryParam queryParam = super.getQueryParam();
		// Throws if the custom params lack this entry or it holds another type.
		BusinessAccountRptParam rptParam = (BusinessAccountRptParam) queryParam.getCustomParam()
				.get(BusinessAccountRptParam.class.getName());
		rptParam.setHeadFilters(queryParam.getFilter().getHeadFilters());

		return queryParam;
	}

}
