/*
 * Marks each detail row as confirmed or not, then sorts the result. It first collects the distinct
 * bill id and bill type pairs from rows with linetype "0". It then queries occba_checkconfirm for
 * those bills and left-joins the matches back, so a row with a match gets checkstatus '1', one
 * without gets '0', and non-detail rows get ''. Finally it orders by organisation and customer
 * descending, the remaining sum-key columns, linetype, date and bill number.
 */
package kd.occ.occba.report.channelaccount.transform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 最后去查询对账单状态 设置核销状态
 */
public class ChannelAccountResultTransform implements IDataTransform {
    /**
     * 分组汇总字段
     */
    private Set<String> sumKeyCols;

    public ChannelAccountResultTransform(ReportDataCtx ctx) {
        this.sumKeyCols = ctx.getSumKeyCols();
    }

    @Override
    public DataSet doTransform(DataSet srcData) {

        Set<Long> srcBillIds = new HashSet<>(0);
        Set<String> srcBillTypes = new HashSet<>(0);
        List<String> lstUniqueValues = new ArrayList<>(0);
        // 直接迭代，修改后，影响返回结果
        DataSet copySrcData = srcData.copy();
        for (Row rowData : copySrcData) {
            String lineType = rowData.getString("linetype");
            // Only detail rows take part in the confirmation lookup.
            if (!StringUtils.equals(lineType, "0")) {
                continue;
            }
            long srcBillId = rowData.getLong("srcbillid");
            String srcBillType = rowData.getString("srcbilltype");
            // For example, id 1001 with type "ar" gives "1001_ar", so the same id under two bill
            // types counts as two bills.
            String uniqueValues = srcBillId + "_" + srcBillType;
            // A repeated pair is skipped; the list lookup is linear in the number of pairs seen.
            if (lstUniqueValues.contains(uniqueValues)) {
                continue;
            }
            lstUniqueValues.add(uniqueValues);
            srcBillIds.add(srcBillId);
            srcBillTypes.add(srcBillType);
        }

        // 查询对账单状态
        QFilter filters = new QFilter("srcbillid", "in", srcBillIds);
        // The ids and types are kept in separate sets, so this filter can match id/type
        // combinations that never occur together; the join on both columns below narrows the
        // result back to exact pairs.
        filters.and("srcbilltype", "in", srcBillTypes);
        String selectFields = "srcbillid as billid,srcbilltype";
        DataSet checkDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "occba_checkconfirm", selectFields, filters.toArray(),
                null);
        // Several confirm records for one bill would otherwise duplicate the source row in the
        // left join.
        checkDataSet = checkDataSet.distinct();

        // 关联对账单
        srcData = srcData.leftJoin(checkDataSet).on("srcbillid", "billid").on("srcbilltype", "srcbilltype")
                .select(srcData.getRowMeta().getFieldNames(), new String[]{"billid"}).finish();

        // 设置状态
        srcData = srcData.updateField("checkstatus",
                "case when linetype <> '0' then '' when billid is null then '0' else '1' end");// 合计行不设置核销状态

        // 排序
        List<String> orderByFields = new LinkedList<>();

        // 组织
        orderByFields.add(String.join(" ", "settleorgid", "desc"));
        // 二级客户;
        orderByFields.add(String.join(" ", "balancecustomerid", "desc"));

        // 其它分组字段
        for (String key : sumKeyCols) {
            // Organisation and customer are already the leading sort keys, so they are not added
            // twice.
            if (!"settleorgid".equals(key) && !"balancecustomerid".equals(key)) {
                orderByFields.add(key + " asc");
            }
        }
        // 合计行
        orderByFields.add(String.join(" ", "linetype", "asc"));
        // 业务日期
        orderByFields.add(String.join(" ", "bizdate", "asc"));
        // 单据编号
        orderByFields.add(String.join(" ", "srcbillno", "asc"));

        return srcData.orderBy(orderByFields.toArray(new String[]{}));
    }

}
