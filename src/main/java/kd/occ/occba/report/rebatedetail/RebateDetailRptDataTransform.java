/*
 * Builds the rebate account detail report rows for one parameter set. doTransform left-joins each
 * bill's summed flow-record change amount, negates it for sale and return orders, and computes the
 * difference from the bill's own amounts. It marks each row A or B, sorts by bill date and puts
 * one opening row in front. The flow records are first merged with order-change bills so that
 * changes count under their original sale order. The opening row is the latest flow record, with
 * beginamount replaced by the parameter's opening amount and its columns shaped to match the
 * detail rows.
 */
package kd.occ.occba.report.rebatedetail;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 账户明细报表原始数据转换
 */
public class RebateDetailRptDataTransform implements IDataTransform {

    /**
     * Transaction types whose flow records count toward updateamount; the opening-row query does
     * not use this list.
     */
    private static final String[] transaction = new String[]{"A", "C", "D", "E", "F", "H", "I", "J"};

    private RebateDetailRptParam reportParam;

    public RebateDetailRptDataTransform(RebateDetailRptParam reportParam) {
        this.reportParam = reportParam;
    }


    /**
     * changeamount is read under the alias updateamount, which is the name joined onto and summed
     * in the detail rows.
     */
    private static final String FLOW_RECORD_COLS = String.join(",", "org", "channel", "customer",
            "accout", "receivechannel", "stmcurrency", "createtime", "billentity", "sourcebillno", "changeamount updateamount");

    /**
     * Grouping keys; createtime is left out so all records of one bill collapse into one summed
     * row.
     */
    private static final String[] FLOW_RECORD_GROUPBY_COLS = new String[] {"org", "channel", "customer", "accout", "receivechannel",
            "stmcurrency", "billentity", "sourcebillno"};

    @Override
    public DataSet doTransform(DataSet srcData) {
        /**
         * 1.关联流水记录中单据对应的变更金额
         * 2.销售订单、退货单的变更金额取负数
         * 3.处理差异金额
         * 4.处理查询结果
         * 5.增加期初记录
         */
        DataSet recordDataSet = queryRecordDataSet(reportParam);
        // Joins on bill number and bill type only, because the record set is already filtered to
        // the single org, channel, customer, account type and currency in reportParam.
        DataSet res = srcData.leftJoin(recordDataSet).on("billno","sourcebillno").on("billentity","billentity").select(
                srcData.getRowMeta().getFieldNames(), new String[] {"updateamount"}).finish();
        // Negates the flow amount for sale and return orders so that it can be compared with their
        // use and return amounts.
        res = res.updateField("updateamount","case when (billentity = 'ocbsoc_saleorder' or billentity ='ocbsoc_returnorder') then updateamount * (-1) else updateamount end");
        // differentamount = incomeamount + returnamount + useamount + adjustamount - updateamount;
        // for example, useamount 50 with updateamount 50 gives 0.
        res = res.updateField("differentamount", String.format("%s+%s+%s+%s-%s", RebateDetailRptConstant.F_incomeamount,
                RebateDetailRptConstant.F_returnamount,
                RebateDetailRptConstant.F_useamount,
                RebateDetailRptConstant.F_adjustamount,
                RebateDetailRptConstant.F_updateamount));
        // 当单据类型为销售订单且无领用金额，或者差异金额为0时,查询结果显示A
        res = res.updateField("result","case when ((billentity = 'ocbsoc_saleorder' and useamount = 0) or differentamount = 0) then 'A' else 'B' end");
        // The opening row is added after sorting, so it always comes first whatever its date.
        res = res.orderBy(new String[]{"billdate"});
        //获取期初金额
        DataSet beginDataSet = getRecentRecordInfo(reportParam,srcData.getRowMeta());
        //增加期初记录
        res = beginDataSet.union(res);
        // The union needs matching columns, which getRecentRecordInfo builds from srcData's field
        // names followed by updateamount, the column added by the join.
        return res;
    }

    /**
     * 查询流水记录
     * 1.筛选条件，该组织、渠道、客户、账户类型、币种及交易类型
     * 2.按照单据类型、源单编号分组，求和
     */
    private DataSet queryRecordDataSet(RebateDetailRptParam reportParam){
        //筛选条件
        QFilter filter = new QFilter("org","=",reportParam.getOrgId());
        // Only records with a receivechannel of 0 and a transaction type in the transaction array
        // are counted.
        filter.and("channel", "=", reportParam.getChannelId());
        filter.and("customer","=",reportParam.getCustomerId());
        filter.and("accout","=",reportParam.getAccountTypeId());
        filter.and("receivechannel","=",0L);
        filter.and("stmcurrency","=",reportParam.getCurrencyId());
        filter.and("transaction", "in",transaction);
        //查询流水记录
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(RebateDetailRptDataTransform.class.getName()
                , "occba_flowrecord"
                , FLOW_RECORD_COLS
                , filter.toArray(), null);
        //查询订单变动信息
        DataSet orderChangeSet = queryOrderChangeDataSet(reportParam);
        // A record whose sourcebillno is an order-change bill number gets that change's original
        // billno; other records get null.
        recordDataSet = recordDataSet.leftJoin(orderChangeSet)
                .on("sourcebillno", "changebillno")
                .select(recordDataSet.getRowMeta().getFieldNames(), new String[]{"billno"})
                .finish();
        //更新数据：
        //变更单对应的流水记录，单据类型及编号替换为原销售订单
        recordDataSet = recordDataSet.updateField("billentity", " case when (billentity = 'ocbsoc_xsaleorder' and billno is not null) then 'ocbsoc_saleorder' else billentity end ");
        recordDataSet = recordDataSet.updateField("sourcebillno", " case when billno is not null then billno else sourcebillno end ");
        recordDataSet.removeFields("billno");
        // After relabelling, changes and their original order share billentity and sourcebillno,
        // so their amounts are summed into one row.
        GroupbyDataSet groupbyDataSet = recordDataSet.groupBy(FLOW_RECORD_GROUPBY_COLS);
        recordDataSet = groupbyDataSet.sum("updateamount").finish();

        return recordDataSet.copy();
    }

    /**
     * 查询订单变动信息
     * @param reportParam
     */
    private DataSet queryOrderChangeDataSet(RebateDetailRptParam reportParam) {

        // Selects order-change bills for the same org, channel, customer, entry account type and
        // settlement currency, excluding bill statuses A and B.
        QFilter filter = new QFilter("saleorgid", "=", reportParam.getOrgId());
        filter.and("balancechannelid", "=", reportParam.getChannelId());
        filter.and("customerid", "=", reportParam.getCustomerId());
        filter.and(StringUtils.join(".", "recentryentity", "accounttypeid"), "=", reportParam.getAccountTypeId());
        filter.and("settlecurrencyid", "=", reportParam.getCurrencyId());
        filter.and("billstatus", "not in", new String[]{"A", "B"});
        return QueryServiceHelper.queryDataSet(RebateDetailRptDataTransform.class.getName(),
                "ocbsoc_xsaleorder",
                String.join(",", "billno", "changebillno", "id"),
                filter.toArray(), null);
    }

    /**
     * 获取最近一条流水记录作为期初记录，期初金额取查询参数中的期初金额
     */
    private DataSet getRecentRecordInfo(RebateDetailRptParam reportParam, RowMeta rowMeta){
        //筛选条件
        QFilter filter = buildRecordFilter(reportParam);
        // Each column of the detail rows becomes one select expression, so the opening row has the
        // same columns in the same order.
        String[] fieldNames = rowMeta.getFieldNames();
        StringBuilder colNames = new StringBuilder();
        //构建查询字段
        int size = fieldNames.length;
        for (int i = 0; i < size; i ++ ) {
            buildQueryColNames(colNames, fieldNames[i], false);
        }
        // updateamount is appended last with isLast true, so every earlier expression ends with a
        // comma and the column list is complete.
        buildQueryColNames(colNames, RebateDetailRptConstant.F_updateamount, true);
        // Sorting by createtime descending and keeping the top row selects the most recent flow
        // record; if no record exists, no opening row is added.
        DataSet recordSet = QueryServiceHelper.queryDataSet(RebateDetailRptDataTransform.class.getName()
                , "occba_flowrecord"
                , colNames.toString()
                , filter.toArray(),
                "createtime desc");
        recordSet = recordSet.top(1);
        // The queried afteramount is replaced by the opening amount from the parameter, written as
        // a plain decimal string without an exponent.
        recordSet = recordSet.updateField("beginamount", reportParam.getBeginAmount().toPlainString());
        return recordSet;
    }

    /**
     * 构建查询字段
     * 1.币种设置为查询币种,beginamount为afteramount
     * 2.数字设置为0
     * 3.其余字段为null
     * @param colNames
     * @param fieldName
     * @param isLast
     */
    private void buildQueryColNames(StringBuilder colNames, String fieldName, boolean isLast) {
        // An empty or null field name adds nothing, including no comma.
        if (StringUtils.isEmpty(fieldName)) {
            return;
        }

        // Currency is checked before isNumber, which also lists currency, so this column holds the
        // queried currency id and not 0.
        if (RebateDetailRptConstant.F_currency.equalsIgnoreCase(fieldName)
        ) {
            colNames.append(reportParam.getCurrencyId()) .append(" as ") .append(fieldName);
        } else if (RebateDetailRptConstant.F_beginamount.equalsIgnoreCase(fieldName) //这里需要设定期初金额的值
                ) {
            // beginamount reads the record's afteramount column; getRecentRecordInfo overwrites it
            // with the parameter's opening amount.
            colNames.append("afteramount") .append(" as ") .append(fieldName);
        } else if (RebateDetailRptConstant.isNumber(fieldName)) {
            // Numeric columns are 0 and all other columns are null in the opening row, so only
            // currency and beginamount carry data.
            colNames.append(" 0 as ") .append(fieldName);
        } else {
            colNames.append(" null as ") .append(fieldName);
        }

        // The separator goes after each expression except the last.
        if (!isLast) {
            colNames.append(',');
        }
    }

    /**
     * 构建流水筛选条件
     * @param reportParam
     */
    private QFilter buildRecordFilter(RebateDetailRptParam reportParam) {
        //筛选条件
        QFilter filter = new QFilter("stmcurrency","=",reportParam.getCurrencyId());
        // Unlike queryRecordDataSet, this filter has no transaction-type or receivechannel
        // condition, so the latest record of any type can be the opening row.
        filter.and("customer","=",reportParam.getCustomerId());
        filter.and("org","=",reportParam.getOrgId());
        filter.and("channel","=",reportParam.getChannelId());
        filter.and("accout","=",reportParam.getAccountTypeId());

        return filter;
    }
}
