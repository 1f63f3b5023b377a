/*
 * Configures the channel account report for the report framework. setupCtx reads
 * ChannelAccountRptParam from the context and registers the fixed filters, the show-key, sum-key
 * and quantity columns, and the head filters. The remaining hooks shape each source block and the
 * unioned data. modifyBlocks narrows each source entity's query, handleBigtableCols and
 * handleBlockDataSelectCols decide which columns are carried and where they come from, and three
 * transforms are queued for the later stages. setupCtx has to run before the other hooks, because
 * they read reportParam, which only setupCtx assigns.
 */
package kd.occ.occba.report.channelaccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.occba.report.channelaccount.transform.ChannelAccountAddSumRowTransform;
import kd.occ.occba.report.channelaccount.transform.ChannelAccountAfterUnionTransform;
import kd.occ.occba.report.channelaccount.transform.ChannelAccountResultTransform;
import kd.occ.occba.report.util.RptUtil;

public final class ChannelAccountRptHandle implements IReportDataHandle {
    /**
     * Assigned only in setupCtx, and read by modifyBlocks, the sum-row hook, buildShowColumn and
     * every private helper.
     */
    private ChannelAccountRptParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The parameter is looked up under the class's full name, the same key that
        // ChannelAccountRptQuery reads it from.
        reportParam = ctx.getParam(ChannelAccountRptParam.class.getName());
        setFixedFilter(ctx);
        setShowKeyCols(ctx);
        setSumKeyCols(ctx);
        setShowQtyCols(ctx);
        RptUtil.setChannelAccountHeadFilter(ctx, reportParam);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Each source block is configured separately; an entity not listed in the switch keeps its
        // own filter, changed only by allowNotMatch.
        for (SrcBlockConf blockConf : blockCollector) {
            blockConf.setAllowNotMatch(true);
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            switch (srcEntity) {
                case "im_saloutbill":
                    if (CommonUtils.isNull(reportParam.getSettleCustomerIdList())) {
                        // Comparing the constant "1" with 0 never matches, so sales-out rows are
                        // excluded entirely when no settle customer is chosen.
                        dataFs.and("1", "=", 0);
                    }
                    break;
                case "occba_moneyincome":
                    setMoneyIncomeFilter(dataFs);
                    break;
                case "cas_recbill":
                    setRecBillFilter(dataFs);
                    break;
                case "occba_channelbalance":
                    setChannelBalanceFilter(dataFs);
                    break;
                case "occba_balanceadjust":
                    // When channels are chosen, balance adjustments are filtered on their entry
                    // channel, and they are always limited to entries whose account type is "C".
                    List<Long> channelIdList = reportParam.getSettleChannelIdList();
                    if (!CommonUtils.isNull(channelIdList)) {
                        dataFs.and(new QFilter(String.join(".", "entryentity", "channel"), "in",
                            channelIdList));
                    }
                    dataFs.and(new QFilter(String.join(".", "entryentity", "accounttype", "accounttype"),
                        "=", "C"));
                    break;
            }
        }
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Among these are the columns filtered in setFixedFilter (settleorgid, balancecustomerid,
        // currencyid, bizdate) and the four amount columns registered in setShowQtyCols.
        repoColFilter.add("settleorgid");
        repoColFilter.add("balancechannelid");
        repoColFilter.add("balancecustomerid");
        repoColFilter.add("srcbillno");
        repoColFilter.add("srcbillid");
        repoColFilter.add("srcbillentryid");
        repoColFilter.add("srcbillentity");
        repoColFilter.add("srcbilltype");
        repoColFilter.add("payableamount");
        repoColFilter.add("paymentamount");
        repoColFilter.add("balanceamount");
        repoColFilter.add("paymentamounttype");
        repoColFilter.add("remark");
        repoColFilter.add("bizdate");
        repoColFilter.add("accountdate");
        repoColFilter.add("saleorgid");
        repoColFilter.add("orderchannelid");
        repoColFilter.add("salechannelid");
        repoColFilter.add("currencyid");
        repoColFilter.add("srcbillentryseq");
        repoColFilter.add("itemid");
        repoColFilter.add("materialid");
        repoColFilter.add("ispresent");
        repoColFilter.add("unitid");
        repoColFilter.add("qty");
        repoColFilter.add("actualtaxprice");
        repoColFilter.add("ajustamount");
    }

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf,
            ReportDataCtx ctx) {
        // The map is changed in place: keys are report column names and values are source field
        // paths, dotted when they go through an entry or a referenced object.
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        String entityKey = blockConf.getSrcEntity();
        switch (entityKey) {
            case "im_saloutbill":
                // Every case, including the default, maps srcbillid to the bill's own id; entry
                // ids come from each entity's own entry collection.
                repoColFullSrcColMap.put("srcbillid", "id");
                repoColFullSrcColMap.put("srcbillentryid",
                    String.join(".", "billentry", "id"));
                repoColFullSrcColMap.put("materialid",
                    String.join(".", "billentry", "material", "masterid"));
                break;
            case "occba_moneyincome":
                repoColFullSrcColMap.put("srcbillid", "id");
                repoColFullSrcColMap.put("srcbillentryid",
                    String.join(".", "entryentity", "id"));
                repoColFullSrcColMap.put("paymentamounttype",
                    String.join(".", "moneytypeid", "updatetype"));
                break;
            case "cas_recbill":
                repoColFullSrcColMap.put("srcbillid", "id");
                repoColFullSrcColMap.put("srcbillentryid",
                    String.join(".", "entry", "id"));
                // The receipt's payer fills balancecustomerid, the same field that
                // setRecBillFilter filters on.
                repoColFullSrcColMap.put("balancecustomerid", "payer");
                break;
            case "occba_channelbalance":
                repoColFullSrcColMap.put("srcbillid", "id");
                break;
            case "occba_balanceadjust":
                repoColFullSrcColMap.put("srcbillid", "id");
                repoColFullSrcColMap.put("srcbillentryid",
                    String.join(".", "entryentity", "id"));
                break;
            default:
                repoColFullSrcColMap.put("srcbillid", "id");
                break;
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ChannelAccountAfterUnionTransform(ctx));
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // This stage adds nothing unless the user asked for sum rows only.
        if (reportParam.isOnlyShowRowCount()) {
            // 仅显示汇总行时, 追加汇总行处理
            transCollector.add(new ChannelAccountAddSumRowTransform());
        }
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ChannelAccountResultTransform(ctx));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns,
            ReportDataCtx ctx) {
        for (AbstractReportColumn col : columns) {
            // The cast assumes every column passed in is a ReportColumn; any other subtype would
            // throw ClassCastException.
            ReportColumn reportCol = (ReportColumn) col;
            String field = reportCol.getFieldKey();
            if ("srcbillno".equals(field)) {
                // The bill number becomes a hyperlink only when the report was not opened from the
                // purchase report.
                if (!reportParam.isFromPurRpt()) {
                    reportCol.setHyperlink(true);
                }
            }
        }
        return columns;
    }

    private void setFixedFilter(ReportDataCtx ctx) {
        List<QFilter> fixedFs = ctx.getFixedFs();
        // A null list is replaced by a new one registered on ctx, so the filters added below are
        // kept.
        if (fixedFs == null) {
            fixedFs = new ArrayList<>();
            ctx.setFixedFs(fixedFs);
        }

        List<QFilter> filterList = new ArrayList<>(5);
        List<Long> orgIdList = reportParam.getSettleOrgIdList();
        // One org id gives an "=" filter and several give "in". The list is used without a null
        // check, so it must be set.
        filterList.add(orgIdList.size() == 1 ? new QFilter("settleorgid", "=", orgIdList.get(0))
            : new QFilter("settleorgid", "in", orgIdList));

        List<Long> customerIdList = reportParam.getSettleCustomerIdList();
        // The customer filter is optional; without it, rows of every customer in the chosen orgs
        // remain.
        if (!CommonUtils.isNull(customerIdList)) {
            filterList.add(customerIdList.size() == 1
                ? new QFilter("balancecustomerid", "=", customerIdList.get(0))
                : new QFilter("balancecustomerid", "in", customerIdList));
        }
        filterList.add(new QFilter("currencyid", "=", reportParam.getCurrencyId()));

        // The range is half-open: fromDate is included and toDate is excluded. For example, from
        // the 1st of one month to the 1st of the next covers exactly that month.
        QFilter bizDateFilter = new QFilter("bizdate", ">=", reportParam.getFromDate()).and("bizdate", "<",
            reportParam.getToDate());
        filterList.add(bizDateFilter);

        fixedFs.addAll(filterList);
    }

    /**
     * 设置行标识
     */
    private void setShowKeyCols(ReportDataCtx ctx) {
        // By default, rows are keyed at bill level; the detail flag below adds entry, material,
        // quantity and price columns as keys.
        Set<String> showKeyColSet = ctx.getShowKeyCols();
        showKeyColSet.add("srcbillid");
        showKeyColSet.add("srcbillentity");
        showKeyColSet.add("accountdate");
        showKeyColSet.add("saleorgid");
        showKeyColSet.add("orderchannelid");
        showKeyColSet.add("salechannelid");

        showKeyColSet.add("checkstatus");

        if (reportParam.isShowBillDetail()) {
            showKeyColSet.add("srcbillentryid");
            showKeyColSet.add("srcbillentryseq");
            showKeyColSet.add("materialid");
            showKeyColSet.add("ispresent");
            showKeyColSet.add("unitid");
            showKeyColSet.add("qty");
            showKeyColSet.add("actualtaxprice");
        }
    }

    /**
     * 设置汇总行标识
     */
    private void setSumKeyCols(ReportDataCtx ctx) {
        // Sums are keyed by settle org, balance channel, customer and currency.
        Set<String> sumKeyColSet = ctx.getSumKeyCols();
        sumKeyColSet.add("settleorgid");
        sumKeyColSet.add("balancechannelid");
        sumKeyColSet.add("balancecustomerid");
        sumKeyColSet.add("currencyid");

        // The same set instance is registered for counting, so a later change to either one
        // affects both.
        ctx.setSumKeyCols4Count(sumKeyColSet);
    }

    private void setShowQtyCols(ReportDataCtx ctx) {
        Set<String> qtyCols = ctx.getShowQtyCols();
        qtyCols.add("payableamount");
        qtyCols.add("paymentamount");
        qtyCols.add("balanceamount");
        qtyCols.add("ajustamount");

        // As with the sum keys, the counting amount columns share this set instance.
        ctx.setSumQtyCols4Count(qtyCols);
    }

    private void setMoneyIncomeFilter(QFilter dataFs) {
        // 过滤渠道
        List<Long> channelIdList = reportParam.getSettleChannelIdList();
        // With no channel chosen, the money income block is not narrowed by channel; one id uses
        // "=" and several use "in".
        if (!CommonUtils.isNull(channelIdList)) {
            dataFs.and(channelIdList.size() == 1 ? new QFilter("paychannelid", "=", channelIdList.get(0))
                : new QFilter("paychannelid", "in", channelIdList));
        }
    }

    private void setRecBillFilter(QFilter dataFs) {
        // 未指定客户时不取收款单
        List<Long> settleCustomerIdList = reportParam.getSettleCustomerIdList();
        // The same always-false condition as for sales-out bills drops every receipt.
        if (CommonUtils.isNull(settleCustomerIdList)) {
            dataFs.and("1", "=", 0);
        } else {
            dataFs.and(settleCustomerIdList.size() == 1
                ? new QFilter("payer", "=", settleCustomerIdList.get(0))
                : new QFilter("payer", "in", settleCustomerIdList));
        }
    }

    private void setChannelBalanceFilter(QFilter dataFs) {
        // 过滤渠道
        List<Long> channelIdList = reportParam.getSettleChannelIdList();
        if (!CommonUtils.isNull(channelIdList)) {
            if (channelIdList.size() == 1) {
                dataFs.and(new QFilter("channelid", "=", channelIdList.get(0)));
            } else {
                dataFs.and(new QFilter("channelid", "in", channelIdList));
            }
        }
        // The channel balance block is always restricted to account type "C" and to the period in
        // previousPeriodId, whatever channels were chosen.
        dataFs.and(new QFilter(String.join(".", "accountid", "accounttype"),
            "=", "C"));
        dataFs.and(new QFilter("periodid", "=", reportParam.getPreviousPeriodId()));
    }
}
