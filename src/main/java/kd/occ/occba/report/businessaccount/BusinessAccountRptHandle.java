/*
 * Sets up the business-account report for the scmc report template. setupCtx runs first: it reads
 * the BusinessAccountRptParam from the context, then fills the context's fixed filters, key
 * columns, sum keys and amount columns, and applies head filters through RptUtil. The later hooks
 * do four things: they narrow the source blocks, widen the big-table columns, map srcbillid to
 * each source's id, and register the transforms for after union, after sum rows and the final
 * result. reportParam is assigned only in setupCtx, so every hook that reads it depends on
 * setupCtx having run before it.
 */
package kd.occ.occba.report.businessaccount;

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
import kd.occ.occba.report.businessaccount.transform.BusinessAccountAddSumRowTransform;
import kd.occ.occba.report.businessaccount.transform.BusinessAccountAfterUnionTransform;
import kd.occ.occba.report.businessaccount.transform.BusinessAccountResultTransform;
import kd.occ.occba.report.util.RptUtil;

public final class BusinessAccountRptHandle implements IReportDataHandle {

	/**
	 * Null until setupCtx assigns it; the filter helpers, modifyBlocks, transFormAfterAddSumRow
	 * and buildShowColumn all read it.
	 */
	private BusinessAccountRptParam reportParam;

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		// Looked up by the class name, the same key BusinessAccountRptQuery uses to find the
		// parameter in the query's custom params.
		reportParam = ctx.getParam(BusinessAccountRptParam.class.getName());
		// The helpers below read reportParam, so this assignment must come before them.
		setFixedFilter(ctx);
		setShowKeyCols(ctx);
		setSumKeyCols(ctx);
		setShowQtyCols(ctx);
		RptUtil.setBusinnessAccountHeadFilter(ctx,reportParam);
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		for (SrcBlockConf blockConf : blockCollector) {
			blockConf.setAllowNotMatch(true);
			// 对特殊的块做下过滤
			String srcEntity = blockConf.getSrcEntity();
			QFilter dataFs = blockConf.getDataFs();
			switch (srcEntity) {
			case "occpic_rebatestatement":
			case "occba_balanceadjust":
			case "occpic_rebateuse":
				break;
			case "ocbsoc_returnorder":
				break;
			case "ocmem_mc_reimburse":
				break;
			case "occba_channelbalance":
				// Only the channel balance block gets an extra condition, limiting its rows to the
				// parameter's previousPeriodId; the other listed entities and the default case
				// leave the block's filter as it is.
				dataFs.and(new QFilter("periodid", "=", reportParam.getPreviousPeriodId()));
				break;
			case "ocbsoc_saleorder":
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// These are the key columns from setShowKeyCols plus the amount columns. returnamount is
		// listed here even though setShowQtyCols does not add it.
		repoColFilter.add("settleorgid");
		repoColFilter.add("balancechannelid");
		repoColFilter.add("balancecustomerid");
		repoColFilter.add("accountypeid");
		repoColFilter.add("srcbillno");
		repoColFilter.add("srcbillid");
		repoColFilter.add("srcbillentity");
		repoColFilter.add("srcbilltype");
		repoColFilter.add("recordedamount");
		repoColFilter.add("ajustamount");
		repoColFilter.add("useamount");
		repoColFilter.add("returnamount");
		repoColFilter.add("receivableamount");
		repoColFilter.add("remark");
		repoColFilter.add("bizdate");
		repoColFilter.add("currencyid");
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		// In both the listed entities and the default case, the report column srcbillid is mapped
		// to the source entity's own id field, so every block supplies its primary key as
		// srcbillid.
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		String entityKey = blockConf.getSrcEntity();
		switch (entityKey) {
		case "occpic_rebatestatement":
		case "occba_balanceadjust":
		case "occpic_rebateuse":
		case "ocbsoc_returnorder":
		case "ocmem_mc_reimburse":
		case "ocbsoc_saleorder":
			// 根据实体，将单据内码映射到单据ID里
			repoColFullSrcColMap.put("srcbillid", "id");
			break;
		default:
			repoColFullSrcColMap.put("srcbillid", "id");
		}
	}
	
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new BusinessAccountAfterUnionTransform());
	}

	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// The line-type filter after sum rows runs only when the parameter asks for row counts
		// only; otherwise the rows pass on unchanged.
		if (reportParam.isOnlyShowRowCount()) {
			transCollector.add(new BusinessAccountAddSumRowTransform());
		}
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// ctx is passed so the transform can capture the context's sum key set, which it later
		// uses to build its sort order.
		transCollector.add(new BusinessAccountResultTransform(ctx));
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
		for (AbstractReportColumn col : columns) {
			// Assumes every column is a ReportColumn; any other AbstractReportColumn would raise a
			// ClassCastException here.
			ReportColumn reportCol = (ReportColumn) col;
			String field = reportCol.getFieldKey();
			// Bill numbers become links except when the report is opened from the purchase report.
			if ("srcbillno".equals(field) && !reportParam.isFromPurRpt()) {
				reportCol.setHyperlink(true);
			}
		}
		return columns;
	}

	private void setFixedFilter(ReportDataCtx ctx) {
		// If the context has no list yet, a new one is created and registered, so that the filters
		// added below reach the context.
		List<QFilter> fixedFs = ctx.getFixedFs();
		if (fixedFs == null) {
			fixedFs = new ArrayList<>();
			ctx.setFixedFs(fixedFs);
		}
		List<QFilter> filterList = new ArrayList<QFilter>(10);
		// The settle-org condition is always added. The channel, customer and account-type id
		// conditions are added only when CommonUtils.isNull does not flag their list.
		filterList.add(new QFilter("settleorgid", "in", reportParam.getSettleOrgIdList()));
		if (!CommonUtils.isNull(reportParam.getSettleChannelIdList())) {
			filterList.add(new QFilter("balancechannelid", "in", reportParam.getSettleChannelIdList()));
		}
		if (!CommonUtils.isNull(reportParam.getSettleCustomerIdList())) {
			filterList.add(new QFilter("balancecustomerid", "in", reportParam.getSettleCustomerIdList()));
		}
		
		// Filters on the accounttype field of the related account type, allowing only A or B. The
		// explicit account-type ids below can narrow this further but never widen it.
		filterList.add(new QFilter(String.join(".", "accountypeid", "accounttype"), "in", new String[] {"A","B"}));
		
		if (!CommonUtils.isNull(reportParam.getAccountTypeIdList())) {
			filterList.add(new QFilter("accountypeid", "in", reportParam.getAccountTypeIdList()));
		}
		filterList.add(new QFilter("currencyid", "=", reportParam.getCurrencyId()));
		// This is a half-open range: fromDate is included and toDate is excluded, so a row whose
		// bizdate equals toDate is left out.
		QFilter bizDateFilter = new QFilter("bizdate", ">=", reportParam.getFromDate()).and("bizdate",
				"<", reportParam.getToDate());
		filterList.add(bizDateFilter);
		fixedFs.addAll(filterList);
	}

	private void setShowKeyCols(ReportDataCtx ctx) {
		// Columns are added straight into the set that ctx owns; no new set is installed.
		Set<String> showKeyColSet = ctx.getShowKeyCols();		
		showKeyColSet.add("settleorgid");
		showKeyColSet.add("balancechannelid");
		showKeyColSet.add("balancecustomerid");
		showKeyColSet.add("currencyid");
		showKeyColSet.add("srcbillid");
		showKeyColSet.add("srcbillentity");
		showKeyColSet.add("accountypeid");
		showKeyColSet.add("remark");
		showKeyColSet.add("srcbilltype");
		showKeyColSet.add("bizdate");
		showKeyColSet.add("srcbillno");
	}

	private void setSumKeyCols(ReportDataCtx ctx) {
		Set<String> sumKeyColSet = ctx.getSumKeyCols();
		sumKeyColSet.add("settleorgid");
		sumKeyColSet.add("balancechannelid");
		sumKeyColSet.add("balancecustomerid");
		sumKeyColSet.add("accountypeid");
		sumKeyColSet.add("currencyid");
		// The same Set object that was just filled is handed to setSumKeyCols4Count.
		ctx.setSumKeyCols4Count(sumKeyColSet);
	}

	private void setShowQtyCols(ReportDataCtx ctx) {
		Set<String> qtyCols = ctx.getShowQtyCols();
		qtyCols.add("recordedamount");
		qtyCols.add("ajustamount");
		qtyCols.add("useamount");
		qtyCols.add("receivableamount");
		
		// The same set object is also given as the count-sum amount columns.
		ctx.setSumQtyCols4Count(qtyCols);
	}

}
