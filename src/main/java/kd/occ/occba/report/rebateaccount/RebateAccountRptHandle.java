/*
 * Sets up a rebate balance report in a block-based report framework. It adds display key and
 * large-table columns and registers transformers at three stages: after union, after grouping, and
 * on the final result. Its main work is in modifyBlocks, which narrows each known source block's
 * filter to the ids matching the query parameters. The per-entity set*Filter methods OR
 * per-parameter conditions into batches of 300 and pass each batch to getBillIds. getBillIds
 * collects header or entry ids and draws down one running row budget of 500000 shared by all
 * blocks, and throws once that budget reaches zero.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 返利余额表报表数据处理接口实现
 */
public class RebateAccountRptHandle implements IReportDataHandle {
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The set returned by the context is changed in place, so these keys take effect without
        // being set back on ctx.
        Set<String> showKeyColSet = ctx.getShowKeyCols();
        // 单据实体+单据编号作为显示关键列
        showKeyColSet.add("billentity");
        showKeyColSet.add("billno");
    }

    /**
     * Names the amount and balance columns that are handed back through repoColFilter for the
     * framework's large-table column handling.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // 应返利余额/业务记录返利金额/业务占用返利金额/兑现系数
        repoColFilter.add("balance");
        repoColFilter.add("recordamount");
        repoColFilter.add("occupyamount");
        repoColFilter.add("rebateaccount");
        repoColFilter.add("multipleamount");
        repoColFilter.add("recordmultiple");

        repoColFilter.add("availablebalance");

    }

    /**
     * Runs before transFormAfterGroup, so the union transform sees raw block rows before any
     * grouping or aggregation.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 合并+过滤+添加额外属性前的转换规则收集器
        // 影响分页数据记录的转换变换器，这里处理之后再正式组件数据行集合封装返回给表单
        transCollector.add(new RebateAccountUnionXTransform());
    }

    /**
     * The transform receives the context so it can read report parameters after rows are grouped.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 分组+聚合+计算后的转换规则合集
        transCollector.add(new RebateAccountDataXTransform(ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 最终展示报表前的数据转换
        List<RebateAccountParamVo> paramList = ctx.getParam(RebateAccountParamVo.class.getName());
        transCollector.add(new RebateAccountRptRecordAmountTransform(ctx, paramList));
        // 拼接相关数据
        transCollector.add(new RebateAccountRptDataTransform(ctx, paramList));
        // 转换数据
        transCollector.add(new RebateAccountResultTransform(ctx, paramList));
    }

    /**
     * The block filters must be narrowed here, before the framework queries the blocks, because
     * each set*Filter call adds an id condition directly to the block's QFilter object.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // 块数据收集上下文
        // 一、一些参与运算的关联数据较大的场景，这里通过修改配置的过滤参数来减少参与计算的数据量
        List<RebateAccountParamVo> paramList = ctx.getParam(RebateAccountParamVo.class.getName());
        // 获取动态实体时间字段取数配置
        Map<String, String> colNameMap = getReportColConfig();

        // One row budget is shared across all blocks in list order; each setter returns the
        // remaining count, which is passed into the next block, so a large earlier block leaves
        // less for later ones.
        int maxDetailCnt = 500000;
        for (SrcBlockConf blockConf : blockCollector) {
            blockConf.setAllowNotMatch(true);
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // A block with no configured filter gets an always-true base, set back on the block, so
            // the id restriction below can still be attached with and().
            if(dataFs == null){
                dataFs = new QFilter("1", "=", 1);
                blockConf.setDataFs(dataFs);
            }
            // 按来源实体修改对应的过滤对象
            switch (srcEntity){
                case "ocbsoc_saleorder":
                    // Entities that are filtered by date get their date column name from the
                    // column config; if an entity has no config row, get returns null, and that
                    // null is used as the field name only when a begin or end date is set.
                    maxDetailCnt = setSaleOrderFilter(paramList, dataFs, colNameMap.get("ocbsoc_saleorder"), maxDetailCnt);
                    break;
                case "ocbsoc_returnorder":
                    maxDetailCnt = setReturnOrderFilter(paramList, dataFs, colNameMap.get("ocbsoc_returnorder"), maxDetailCnt);
                    break;
                case "occba_balanceadjust":
                    maxDetailCnt = setBalanceAdjustFilter(paramList, dataFs, colNameMap.get("occba_balanceadjust"), maxDetailCnt);
                    break;
                case "occba_moneyincome":
                    maxDetailCnt = setMoneyIncomeFilter(paramList, dataFs, colNameMap.get("occba_moneyincome"), maxDetailCnt);
                    break;
                case "occba_flowrecord":
                    maxDetailCnt = setFlowRecordFilter(paramList, dataFs, maxDetailCnt);
                    break;
                case "ocdbd_rebateaccount":
                    maxDetailCnt = setRebateAccountFilter(paramList, dataFs, maxDetailCnt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one column-config record loaded by a fixed primary key and maps each source entity
     * number to the date column used for range filtering.
     */
    private Map<String, String> getReportColConfig() {
        String entity = "occba_rebateactrpt_colcfg";
        DynamicObject rptColCfg = BusinessDataServiceHelper.loadSingle(1555787018360081408L, entity);
        DynamicObjectCollection configDetail = rptColCfg.getDynamicObjectCollection("entryentity");
        Map<String, String> colNameMap = new HashMap<>(5);
        for(DynamicObject colConfig : configDetail ){
            // The key is the number of the row's srcentity reference; if two rows name the same
            // entity, the later row overwrites the earlier one.
            colNameMap.put(DynamicObjectUtils.getString(colConfig.getDynamicObject("srcentity"), "number"), colConfig.getString("datatimecol"));
        }
        return colNameMap;
    }

    /**
     * 最大份数限制
     */
    private int setRebateAccountFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, int maxDetailCnt) {
        // batchCnt counts the conditions in the current OR batch; billIds collects matching ids
        // across all batches.
        int batchCnt = 0;
        Set<Long> billIds = new HashSet<>(0);
        // The always-false seed makes the ORed filter match exactly the union of the per-parameter
        // conditions, and an empty batch match nothing.
        QFilter paramFilter = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            // Each parameter yields one AND of org, pool type, channel, customer, currency and
            // account type, pinned to a zero receive channel.
            QFilter filter = new QFilter("org", "=", reportQueryParam.getOrgId());
            filter.and("type", "=", reportQueryParam.getPoolType());
            filter.and("channel", "=", Long.valueOf(reportQueryParam.getChannelId()));
            filter.and("customer", "=", Long.valueOf(reportQueryParam.getCustomerId()));
            filter.and("setcurrency", "=", Long.valueOf(reportQueryParam.getCurrencyId()));
            filter.and("accounttype", "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            // 前台只显示到渠道不显示收款渠道
            filter.and("receivechannel", "=", 0L);
            paramFilter.or(filter);
            batchCnt ++;
            // Flushes every 300 conditions to keep each query's filter bounded. For example, 650
            // parameters give queries of 300, 300 and then 50 in the call after the loop. With 600
            // parameters, the final call runs with only the false seed.
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("ocdbd_rebateaccount", "", billIds, maxDetailCnt, paramFilter);
                batchCnt = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("ocdbd_rebateaccount", "", billIds, maxDetailCnt, paramFilter);
        // An empty id list is avoided by falling back to id = 0, so the block is limited to that
        // single id instead of being left unfiltered.
        if(billIds.size() > 0){
            dataFilter.and("id", "in", billIds);
        }else{
            dataFilter.and("id", "=", 0L);
        }
        return maxDetailCnt;
    }

    /**
     * 最大份数限制
     */
    private int setFlowRecordFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, int maxDetailCnt) {
        int batchCnt = 0;
        Set<Long> billIds = new HashSet<>(0);
        QFilter paramFilter = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            // The currency id is passed as returned, while the other ids are converted with
            // Long.valueOf; account type is matched on the field named accout.
            QFilter filter = new QFilter("stmcurrency", "=", reportQueryParam.getCurrencyId());
            filter.and("customer", "=", Long.valueOf(reportQueryParam.getCustomerId()));
            filter.and("org", "=", Long.valueOf(reportQueryParam.getOrgId()));
            filter.and("channel", "=", Long.valueOf(reportQueryParam.getChannelId()));
            filter.and("accout", "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            paramFilter.or(filter);
            batchCnt ++;
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("occba_flowrecord", "", billIds, maxDetailCnt, paramFilter);
                batchCnt = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("occba_flowrecord", "", billIds, maxDetailCnt, paramFilter);
        if(billIds.size() > 0){
            dataFilter.and("id", "in", billIds);
        }else{
            dataFilter.and("id", "=", 0L);
        }
        return maxDetailCnt;
    }

    /**
     * 按查询日期范围过滤
     */
    private int setMoneyIncomeFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, String dateTimeColName, int maxDetailCnt) {
        // Money income rows are matched at entry level, so entry ids are collected and the block
        // is restricted on entryentity.id.
        int batchCnt = 0;
        // 回款
        Set<Long> entryIds = new HashSet<>(0);
        QFilter paramFilter = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            QFilter filter = new QFilter("currencyid", "=", reportQueryParam.getCurrencyId());
            filter.and("paycustomerid", "=", Long.valueOf(reportQueryParam.getCustomerId()));
            // The settlement org lives on the entry, so this condition tests entry rows while
            // payer, channel and account are header fields.
            filter.and(String.join(".", "entryentity", "settleorgid"), "=", Long.valueOf(reportQueryParam.getOrgId()));
            filter.and("paychannelid", "=", Long.valueOf(reportQueryParam.getChannelId()));
            filter.and("moneyaccountid", "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            // Each date bound is optional per parameter; with both set, the range is inclusive at
            // both ends after day-boundary adjustment by DateUtil, since it uses >= and <=.
            if(reportQueryParam.getBeginDate() != null){
                filter.and(dateTimeColName, ">=", DateUtil.getDayFirst(reportQueryParam.getBeginDate()));
            }
            if(reportQueryParam.getEndDate() != null){
                filter.and(dateTimeColName, "<=", DateUtil.getDayLast2(reportQueryParam.getEndDate()));
            }
            paramFilter.or(filter);
            batchCnt ++;
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("occba_moneyincome", "entryentity", entryIds, maxDetailCnt, paramFilter);
                batchCnt = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("occba_moneyincome", "entryentity", entryIds, maxDetailCnt, paramFilter);
        if(entryIds.size() > 0){
            dataFilter.and(String.join(".", "entryentity", "id"), "in", entryIds);
        }else{
            // -0L is the long value 0, so the empty fallback is the same header id = 0 condition
            // used by header-level blocks, even though matches are otherwise limited by entry id.
            dataFilter.and("id", "=", -0L);
        }
        return maxDetailCnt;
    }

    /**
     * 最大份数限制
     */
    private int setBalanceAdjustFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, String dateTimeColName, int maxDetailCnt) {
        // 余额调整
        int batchCnt = 0;
        Set<Long> entryIds = new HashSet<>(0);
        QFilter paramFilter = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            // Org is matched on the header and currency, customer, channel and account type on the
            // adjustment entry, so a bill qualifies through any one matching entry.
            QFilter filter = new QFilter("org", "=", reportQueryParam.getOrgId());
            filter.and(String.join(".", "entryentity", "currency"), "=", Long.valueOf(reportQueryParam.getCurrencyId()));
            filter.and(String.join(".", "entryentity", "customer"), "=", Long.valueOf(reportQueryParam.getCustomerId()));
            filter.and(String.join(".", "entryentity", "channel"), "=", Long.valueOf(reportQueryParam.getChannelId()));
            filter.and(String.join(".", "entryentity", "accounttype"), "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            if(reportQueryParam.getBeginDate() != null){
                filter.and(dateTimeColName, ">=", DateUtil.getDayFirst(reportQueryParam.getBeginDate()));
            }
            if(reportQueryParam.getEndDate() != null){
                filter.and(dateTimeColName, "<=", DateUtil.getDayLast2(reportQueryParam.getEndDate()));
            }
            paramFilter.or(filter);
            batchCnt ++;
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("occba_balanceadjust", "entryentity", entryIds, maxDetailCnt, paramFilter);
                batchCnt = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("occba_balanceadjust", "entryentity", entryIds, maxDetailCnt, paramFilter);
        if(entryIds.size() > 0){
            dataFilter.and(String.join(".", "entryentity", "id"), "in", entryIds);
        }else{
            dataFilter.and("id", "=", -0L);
        }
        return maxDetailCnt;
    }

    /**
     * 按查询日期范围过滤
     */
    private int setReturnOrderFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, String dateTimeColName, int maxDetailCnt) {
        int batchCnt = 0;

        // 销售退货单
        Set<Long> entryIds = new HashSet<>(0);
        // Same batching as the other setters, but kept in a variable named filters; the seed and
        // reset must stay always-false or the OR would match every return order.
        QFilter filters = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            QFilter filter = new QFilter("settleorgid", "=", reportQueryParam.getOrgId());
            filter.and("settlecurrencyid", "=", Long.valueOf(reportQueryParam.getCurrencyId()));
            filter.and("customerid", "=", Long.valueOf(reportQueryParam.getCustomerId()));
            filter.and("balancechannelid", "=", Long.valueOf(reportQueryParam.getChannelId()));
            // The account type is matched on recentryentity, which is also the entry whose ids
            // getBillIds collects for this block.
            filter.and(String.join(".", "recentryentity", "accounttypeid"), "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            if(reportQueryParam.getBeginDate() != null){
                filter.and(dateTimeColName, ">=", DateUtil.getDayFirst(reportQueryParam.getBeginDate()));
            }
            if(reportQueryParam.getEndDate() != null){
                filter.and(dateTimeColName, "<=", DateUtil.getDayLast2(reportQueryParam.getEndDate()));
            }
            filters.or(filter);
            batchCnt ++;
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("ocbsoc_returnorder", "recentryentity", entryIds, maxDetailCnt, filters);
                batchCnt = 0;
                filters = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("ocbsoc_returnorder", "recentryentity", entryIds, maxDetailCnt, filters);
        if(entryIds.size() > 0){
            dataFilter.and(String.join(".", "recentryentity", "id"), "in", entryIds);
        }else{
            dataFilter.and("id", "=", -0L);
        }
        return maxDetailCnt;
    }

    /**
     * 按查询日期范围过滤
     */
    private int setSaleOrderFilter(List<RebateAccountParamVo> paramList, QFilter dataFilter, String dateTimeColName, int maxDetailCnt) {
        // Sale orders use the same fields and recentryentity as return orders; only the entity
        // name differs.
        int batchCnt = 0;

        // 销售订单
        Set<Long> entryIds = new HashSet<>(0);
        QFilter paramFilter = new QFilter("1", "!=", 1);
        for (RebateAccountParamVo reportQueryParam : paramList) {
            QFilter filter = new QFilter("settleorgid", "=", reportQueryParam.getOrgId());
            filter.and("settlecurrencyid", "=", Long.valueOf(reportQueryParam.getCurrencyId()));
            filter.and("customerid", "=", Long.valueOf(reportQueryParam.getCustomerId()));
            filter.and("balancechannelid", "=", Long.valueOf(reportQueryParam.getChannelId()));
            filter.and(String.join(".", "recentryentity", "accounttypeid"), "=", Long.valueOf(reportQueryParam.getAccountTypeId()));
            if(reportQueryParam.getBeginDate() != null){
                filter.and(dateTimeColName, ">=", DateUtil.getDayFirst(reportQueryParam.getBeginDate()));
            }
            if(reportQueryParam.getEndDate() != null){
                filter.and(dateTimeColName, "<=", DateUtil.getDayLast2(reportQueryParam.getEndDate()));
            }
            paramFilter.or(filter);
            batchCnt ++;
            if(batchCnt == 300){
                maxDetailCnt = getBillIds("ocbsoc_saleorder", "recentryentity", entryIds, maxDetailCnt, paramFilter);
                batchCnt = 0;
                paramFilter = new QFilter("1", "!=", 1);
            }
        }
        maxDetailCnt = getBillIds("ocbsoc_saleorder", "recentryentity", entryIds, maxDetailCnt, paramFilter);
        if(entryIds.size() > 0){
            dataFilter.and(String.join(".", "recentryentity", "id"), "in", entryIds);
        }else{
            dataFilter.and("id", "=", -0L);
        }
        return maxDetailCnt;
    }


    /**
     * Queries entityName with the batch filter and adds the header ids, or the entry ids when
     * entryEntityName is non-empty, into billIds. It returns the budget minus the number of
     * distinct ids this call found.
     */
    private int getBillIds(String entityName, String entryEntityName, Set<Long> billIds, int maxDetailCnt, QFilter filter) {
        Set<Long> ids = new HashSet<>(0);
        String selectFields = "id";
        // An empty entryEntityName selects header ids only; otherwise the entry id is aliased
        // entryId so the row reader can fetch it by that name.
        if(StringUtils.isNotEmpty(entryEntityName)){
            selectFields = String.join(",", selectFields, String.format("%s.id as entryId ", entryEntityName));
        }
        // filter.toArray() supplies the QFilter as the query condition array, and the empty
        // order-by string leaves row order unspecified, which doesn't matter because ids go into a
        // set.
        DataSet ds = QueryServiceHelper.queryDataSet(entityName, entityName, selectFields, filter.toArray(), "");
        // When no DataSet is returned, the budget and billIds are left unchanged.
        if(ds != null){
            while (ds.hasNext()) {
                Row row =ds.next();
                if(StringUtils.isNotEmpty(entryEntityName)){
                    // A header matched through several entries yields one row per entry; the set
                    // keeps each id once within this call.
                    ids.add(row.getLong("entryId"));
                }else{
                    ids.add(row.getLong("id"));
                }
            }
            ds.close();
            // Only ids distinct within this call are counted, but an id found in two batches is
            // counted in both. For example, with 500000 left, 200000 sale order entries leave
            // 300000; if return orders then find 300000, the budget reaches 0 and the exception is
            // thrown.
            maxDetailCnt = maxDetailCnt - ids.size();
            // Hitting exactly zero also throws, so the usable total is one less than the starting
            // budget.
            if(maxDetailCnt <= 0){
                throw new KDBizException(ResManager.loadKDString("参与运算数据过大，请修改查询条件", "RebateAccountRptHandle_0", "occ-occba-report"));
            }
            // Ids are merged only after the budget check passes; on failure the exception ends the
            // block setup and billIds keeps only earlier batches.
            billIds.addAll(ids);
        }
        return maxDetailCnt;
    }

}
