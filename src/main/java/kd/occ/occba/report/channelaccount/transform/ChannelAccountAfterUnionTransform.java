/*
 * Runs two steps on the unioned report rows. First a per-row map computes balance amounts and
 * fills in missing accounting channels. Then the rows are grouped by organisation, channel,
 * customer and currency, and each group is reduced so that it holds an opening-balance row.
 */
package kd.occ.occba.report.channelaccount.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.occ.occba.report.channelaccount.ChannelAccountRptParam;
import kd.occ.occba.report.channelaccount.transform.func.ChannelAccountColumnMapFunc;
import kd.occ.occba.report.channelaccount.transform.func.ChannelAccountlRowGroupReduceFunc;

public class ChannelAccountAfterUnionTransform implements IDataXTransform {

    private ChannelAccountRptParam reportParam;

    /**
     * These four columns identify one account; the reduce step copies exactly these values into
     * any opening row it has to create.
     */
    private final static String[] GROUPBYSTRS = new String[]{"settleorgid", "balancechannelid", "balancecustomerid", "currencyid"};

    public ChannelAccountAfterUnionTransform(ReportDataCtx ctx) {
        // The parameter carries the customer-to-channel map that the map step uses.
        reportParam = ctx.getParam(ChannelAccountRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 平衡计算
        srcData = srcData.map(new ChannelAccountColumnMapFunc(srcData.getRowMeta(), reportParam));
        // 相同分组内筛选 期初结余
        srcData = srcData.groupBy(GROUPBYSTRS)
                .reduceGroup(new ChannelAccountlRowGroupReduceFunc(srcData.getRowMeta()));
        return srcData;
    }
}
