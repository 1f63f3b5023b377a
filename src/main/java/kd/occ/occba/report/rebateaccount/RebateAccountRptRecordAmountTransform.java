/*
 * Adds flow-record amounts to rebate account report rows and then sums the rows again over the
 * displayed key columns. doTransform first calls queryRecordDataSet, which reads occba_flowrecord
 * for the account combinations in paramList. It negates some transaction types, moves order-change
 * records onto their original sale order, and splits each bill's total into four columns by bill
 * type. Those columns are left-joined onto the source rows, after which bill number and bill type
 * are dropped. The rows are then summed over the show key columns that the constructor has already
 * stripped of billentity and billno.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.occba.report.rebatedetail.RebateDetailRptDataTransform;

/**
 * 关联流水记录金额，
 * 按单据类型拆分调整、收款、退货、使用金额，并按显示维度汇总
 */
public class RebateAccountRptRecordAmountTransform implements IDataTransform {

    /**
     * Columns read from occba_flowrecord; transaction is read only so the sign of changeamount can
     * be decided before the rows are grouped.
     */
    private static final String QUERY_FLOW_COLS = String.join(",", "id", "org", "channel", "customer", "stmcurrency", "accout", "changeamount", "billentity", "sourcebillno", "transaction");

    /**
     * Grouping keys for flow records; they are the same columns later used as join keys in
     * dealBillAndRecordDataSet, so each source row matches at most one grouped record row.
     */
    private static final String[] GROUPBY_FLOW_COLS = new String[]{"org", "channel", "customer", "stmcurrency",
            "accout", "billentity", "sourcebillno"};

    //参与统计的交易类型
    private static final String[] transaction = new String[]{"A", "C", "D", "E", "F", "H", "I", "J"};

    /**
     * Each entry names one org, channel, customer, account type and currency combination whose
     * flow records are loaded; a null or empty list yields empty record and order-change sets.
     */
    List<RebateAccountParamVo> paramList;

    /**
     * The context's own key set, reused as the final group-by columns in doTransform.
     */
    Set<String> showKeyCols;
    Set<String> showQtyCols;

    /**
     * Changes ctx: the show key set loses billentity and billno and is written back, so later
     * users of the context see the reduced keys as well.
     */
    public RebateAccountRptRecordAmountTransform(ReportDataCtx ctx,List<RebateAccountParamVo> paramList) {
        this.paramList = paramList;
        this.showKeyCols = ctx.getShowKeyCols();
        this.showQtyCols = ctx.getShowQtyCols();
        // These two columns are removed from the data by dealBillAndRecordDataSet, so grouping by
        // them in doTransform would refer to fields that no longer exist.
        showKeyCols.remove("billentity");
        showKeyCols.remove("billno");
        ctx.setShowKeyCols(showKeyCols);
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // The record query depends only on paramList, so it runs once per transform whatever
        // srcData holds.
        DataSet recordDataSet = queryRecordDataSet(paramList);
        srcData = dealBillAndRecordDataSet(srcData,recordDataSet);
        // Groups by the show key columns; columns that are neither keys nor summed below are not
        // carried into the result.
        GroupbyDataSet resultGroupbyDataSet = srcData.groupBy(showKeyCols.toArray(new String[showKeyCols.size()]));
        // Each summed column must exist in srcData after the join, including the four record
        // columns added by dealBillAndRecordDataSet.
        srcData = resultGroupbyDataSet.sum("notinadjdiffamount")
                .sum("beginamount")
                .sum("incomeamount")
                .sum("adjustamount")
                .sum("orderapplyamount")
                .sum("returnbillamount")
                .sum("recordincomeamount")
                .sum("recorduseamount")
                .sum("recordadjustamount")
                .sum("recordreturnamount")
                .sum("diffuseamount")
                .sum("diffadjustamount")
                .sum("diffreturnamount")
                .sum("diffincomeamount")
                .sum("availablebalance")
                .sum("lastamount")
                .sum("occupyamount")
                .sum("balance")
                .sum("differentamount")
                .finish();
        // Balance, available balance and occupied amount are summed above but taken out of the
        // returned data.
        srcData = srcData.removeFields("balance","availablebalance","occupyamount");
        return srcData;
    }

    /**
     * Left-joins the grouped record amounts onto each source row; a row with no matching record
     * gets null in the four record columns.
     */
    private DataSet dealBillAndRecordDataSet(DataSet srcData,DataSet recordDataSet){
        String[] names = srcData.getRowMeta().getFieldNames();
        List<String> nameList = new ArrayList<>(Arrays.asList(names));
        // Any record columns already on the source rows are taken off the left side so the joined
        // right-side columns are the only fields with these names.
        nameList.remove("recordadjustamount");
        nameList.remove("recordincomeamount");
        nameList.remove("recordreturnamount");
        nameList.remove("recorduseamount");
        // The join maps report columns to flow-record columns: currency to stmcurrency,
        // accounttype to accout and billno to sourcebillno, while org, channel, customer and
        // billentity match by name.
        srcData = srcData.leftJoin(recordDataSet)
                .on("org", "org")
                .on("channel", "channel")
                .on("customer", "customer")
                .on("currency", "stmcurrency")
                .on("accounttype", "accout")
                .on("billno", "sourcebillno")
                .on("billentity", "billentity")
                .select(nameList.toArray(new String[nameList.size()]),
                        new String[]{"recordadjustamount",
                                "recordincomeamount",
                                "recordreturnamount",
                                "recorduseamount"})
                .finish();
        // Bill number and bill type are needed only as join keys; dropping them lets doTransform
        // merge bills under the same show keys.
        srcData = srcData.removeFields("billno","billentity");
        return srcData;
    }

    /**
     * 查询流水记录,并按单据类型拆分调整、使用、收款、退货金额
     *
     */
    private DataSet queryRecordDataSet(List<RebateAccountParamVo> paramList) {
        // The filter limits records to the ids found for paramList and to the transaction types in
        // the transaction array.
        QFilter recordFilter = buildRecordFilter(paramList);
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(
                RebateAccountRptRecordAmountTransform.class.getName()
                , "occba_flowrecord"
                , QUERY_FLOW_COLS
                , recordFilter.toArray()
                , null);
        //交易类型为C、H、I、J、E的变动金额取负数
        recordDataSet = recordDataSet.updateField("changeamount", " case when (transaction='C' OR transaction='H' OR transaction='I' OR transaction='J' OR transaction='E') then (changeamount * -1) else changeamount end ");
        recordDataSet.removeFields("transaction");

        //查询订单变更信息
        DataSet orderChangeSet = queryOrderChangeDataSet(paramList);
        //更新数据：
        //变更单对应的流水记录，单据类型及编号替换为原销售订单
        recordDataSet = recordDataSet.leftJoin(orderChangeSet)
                .on("sourcebillno", "changebillno")
                .select(recordDataSet.getRowMeta().getFieldNames(), new String[]{"billno"})
                .finish();
        // An order-change record is relabelled as a sale order only when the join found its
        // original order, so unmatched ocbsoc_xsaleorder records keep their own bill type.
        recordDataSet = recordDataSet.updateField("billentity", " case when (billentity = 'ocbsoc_xsaleorder' and billno is not null) then 'ocbsoc_saleorder' else billentity end ");
        // The source bill number becomes the original order number whenever the join found one, so
        // changes and their order share one group below.
        recordDataSet = recordDataSet.updateField("sourcebillno", " case when billno is not null then billno else sourcebillno end ");
        recordDataSet.removeFields("billno");

        // Summing before the split means every bill contributes one changeamount total, with
        // negated transaction types already netted in.
        GroupbyDataSet groupbyDataSet = recordDataSet.groupBy(GROUPBY_FLOW_COLS);
        recordDataSet = groupbyDataSet.sum("changeamount").finish();
        // Adds four record columns from changeamount; the updateField calls that follow overwrite
        // their values.
        recordDataSet = recordDataSet.addBalanceField("changeamount", "recordadjustamount");
        recordDataSet = recordDataSet.addBalanceField("changeamount", "recordincomeamount");
        recordDataSet = recordDataSet.addBalanceField("changeamount", "recordreturnamount");
        recordDataSet = recordDataSet.addBalanceField("changeamount", "recorduseamount");
        // Each record column keeps the bill total only for its own bill type and is 0 otherwise;
        // for example, an occba_moneyincome group summing to 100 gives recordincomeamount 100 and
        // 0 in the other three.
        recordDataSet = recordDataSet.updateField("recordadjustamount", "case when billentity = 'occba_balanceadjust' then changeamount else 0 end");
        recordDataSet = recordDataSet.updateField("recorduseamount", "case when billentity = 'ocbsoc_saleorder' then changeamount else 0 end");
        recordDataSet = recordDataSet.updateField("recordincomeamount", "case when billentity = 'occba_moneyincome' then changeamount else 0 end");
        recordDataSet = recordDataSet.updateField("recordreturnamount", "case when billentity = 'ocbsoc_returnorder' then changeamount else 0 end");
        recordDataSet.removeFields("changeamount");
        return recordDataSet;
    }

    /**
     * Returns billno, changebillno and id of order-change bills whose entries match paramList; the
     * recordamount join uses changebillno to find the original order number.
     */
    private DataSet queryOrderChangeDataSet(List<RebateAccountParamVo> paramList) {
        // An always-false seed lets each parameter's filter be joined with or(), and the same
        // filter is returned unchanged when paramList is null or empty.
        QFilter totalFilter = new QFilter("1", "!=", 1);
        if (CollectionUtil.isNotNull(paramList)) {
            int index = 0;
            Set<Long> entryIds = new HashSet<>(0);
            for(RebateAccountParamVo param : paramList) {
                QFilter filter = new QFilter("saleorgid", "=", param.getOrgId());
                filter.and("balancechannelid", "=", param.getChannelId());
                filter.and("customerid", "=", param.getCustomerId());
                filter.and(StringUtils.join(".", "recentryentity", "accounttypeid"), "=", param.getAccountTypeId());
                filter.and("settlecurrencyid", "=", param.getCurrencyId());
                filter.and("billstatus", "not in", new String[]{"A", "B"});
                totalFilter.or(filter);
                // Parameters are sent in batches of 300; entry ids are collected after each full
                // batch, and the filter is reset so the next batch starts empty.
                if(++index == 300) {
                    getBillIds("ocbsoc_xsaleorder", "recentryentity", entryIds, totalFilter);
                    index = 0;
                    totalFilter = new QFilter("1", "!=", 1);
                }
            }
            //未达到300，可能存在剩余
            getBillIds("ocbsoc_xsaleorder", "recentryentity", entryIds, totalFilter);
            // When no entry matched, the final query uses the always-false filter and returns no
            // rows.
            if (entryIds.size() > 0) {
                totalFilter = new QFilter(StringUtils.join(".", "recentryentity", "id"), "in", entryIds);
            } else {
                totalFilter = new QFilter("1", "!=", 1);
            }
        }

        // The final query selects change bills by the collected entry ids instead of the OR chain
        // of parameter filters.
        return QueryServiceHelper.queryDataSet(RebateDetailRptDataTransform.class.getName(),
                "ocbsoc_xsaleorder",
                String.join(",", "billno", "changebillno", "id"),
                totalFilter.toArray(), null);
    }

    /**
     * Runs one query on entityName with the given filter and adds the resulting ids to billIds;
     * with a non-empty entryEntityName the ids are entry ids read through the entryId alias,
     * otherwise header ids.
     */
    private void getBillIds(String entityName, String entryEntityName, Set<Long> billIds, QFilter filter) {
        Set<Long> ids = new HashSet<>(0);
        String selectFields = "id";
        // An empty entry entity name, as buildRecordFilter passes, selects only the header id
        // column.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entryEntityName)) {
            selectFields = String.join(",", selectFields, String.format("%s.id as entryId ", entryEntityName));
        }
        DataSet ds = QueryServiceHelper.queryDataSet(entityName,
                entityName,
                selectFields,
                filter.toArray(), "");
        // A null result set adds nothing to billIds; otherwise every row is read and the set is
        // closed before its ids are added.
        if (ds != null) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entryEntityName)) {
                    ids.add(row.getLong("entryId"));
                } else {
                    ids.add(row.getLong("id"));
                }
            }
            ds.close();

            billIds.addAll(ids);
        }
    }

    /**
     * 构建流水查询条件
     *
     */
    private QFilter buildRecordFilter(List<RebateAccountParamVo> paramList) {
        // A null or empty parameter list yields an always-false filter, so the record query
        // returns no rows.
        if (CollectionUtil.isNull(paramList)) {
            return new QFilter("1", "!=", 1);
        }
        // Always-false seed for the OR chain; each parameter adds one AND filter on currency,
        // customer, org, channel and account type.
        QFilter paramFilter = new QFilter("1", "!=", 1);
        int index = 0;
        Set<Long> billIds = new HashSet<>(0);
        for(RebateAccountParamVo vo : paramList) {
            QFilter filter = new QFilter("stmcurrency", "=", vo.getCurrencyId());
            filter.and("customer", "=", vo.getCustomerId());
            filter.and("org", "=", vo.getOrgId());
            filter.and("channel", "=", vo.getChannelId());
            filter.and("accout", "=", vo.getAccountTypeId());
            paramFilter.or(filter);
            // Every 300 parameters the accumulated filter is run to collect record ids, then
            // reset; the call after the loop handles the remainder, including a list of fewer than
            // 300.
            if(++index == 300) {
                getBillIds("occba_flowrecord", "", billIds, paramFilter);
                index = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        //未达到300，可能存在剩余
        getBillIds("occba_flowrecord", "", billIds, paramFilter);
        // Restricts the records to the transaction types in the transaction array and to a
        // receivechannel of 0.
        QFilter totalFilter = new QFilter("transaction", "in", transaction);

        totalFilter = totalFilter.and("receivechannel", "=", 0L);
        // With no collected ids, an always-false condition is added so the query returns nothing
        // instead of matching all records of those types.
        if (billIds.size() > 0) {
            totalFilter.and("id", "in", billIds);
        } else {
            totalFilter = totalFilter.and(new QFilter("1", "!=", 1));
        }
        return totalFilter;
    }
}
