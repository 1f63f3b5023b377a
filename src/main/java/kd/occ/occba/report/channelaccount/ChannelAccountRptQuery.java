/*
 * Copies the query's header filters into the ChannelAccountRptParam stored under that class's full
 * name, after the base class has built the query parameters.
 */
package kd.occ.occba.report.channelaccount;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * Description: 渠道账户报表查询, 将表头过滤条件写入查询参数
 */

public final class ChannelAccountRptQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam queryParam = super.getQueryParam();
        // The custom parameters must already hold this entry; otherwise rptParam is null and the
        // next line throws.
        ChannelAccountRptParam rptParam = (ChannelAccountRptParam) queryParam.getCustomParam()
            .get(ChannelAccountRptParam.class.getName());
        rptParam.setHeadFilters(queryParam.getFilter().getHeadFilters());
        return queryParam;
    }
}
