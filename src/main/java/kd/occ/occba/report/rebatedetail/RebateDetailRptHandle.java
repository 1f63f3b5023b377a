/*
 * Shapes each source block's query and the final result of the rebate flow detail report. The
 * parameter built by the form is captured in setupCtx for the result transform. modifyBlocks reads
 * that parameter again from the context and adds period, channel, customer, account type, org and
 * currency conditions to the filter of each known source entity. It uses field paths specific to
 * each entity and a date column looked up from a configuration record. It also keeps two amount
 * columns, adds a union-stage transform, and frames the shown columns with an opening label column
 * first and a reason column last.
 */
package kd.occ.occba.report.rebatedetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 
 * 返利流水明细表
 *
 */
public class RebateDetailRptHandle implements IReportDataHandle {

	/**
	 * Set in setupCtx and handed to RebateDetailRptDataTransform in transformResult; stays null
	 * until setupCtx runs.
	 */
	private RebateDetailRptParam reportParam;

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		this.reportParam = ctx.getParam(RebateDetailRptParam.class.getName());
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Adds these two column keys to the set the framework passes in, alongside the keys it
		// already holds.
		repoColFilter.add("differentamount");
		repoColFilter.add("updateamount");
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Each unioned dataset is mapped row by row through RebateDetailUnionXTransform.
		transCollector.add(new RebateDetailUnionXTransform());
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Keeps the interface's default behaviour; nothing extra is added after grouping.
		IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// Capacity is the incoming column count plus the two added columns.
		List<AbstractReportColumn> colList = new ArrayList<>(cols.size() + 2);
		ReportColumn beginAmountCol = new ReportColumn();
		beginAmountCol.setCaption(new LocaleString("zh_CN", ResManager.loadKDString("期初", "RebateDetailRptHandle_0", "occ-occba-report")));
		beginAmountCol.setFieldKey("beginamountcol");
		beginAmountCol.setFieldType(DataType.StringType.getName());
		// The opening label column goes first, so the form's beginamountcol text leads each row.
		colList.add(beginAmountCol);
		colList.addAll(cols);
		// 增加异常信息列
		ReportColumn reson = new ReportColumn();
		reson.setCaption(new LocaleString("zh_CN", ResManager.loadKDString("异常信息", "RebateDetailRptHandle_1", "occ-occba-report")));
		reson.setFieldKey("reson");
		reson.setFieldType(DataType.StringType.getName());
		// Appended after all incoming columns; the form's processRowData fills it for abnormal
		// sale orders.
		colList.add(reson);
		return colList;
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new RebateDetailRptDataTransform(this.reportParam));
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// Reads the parameter from the context rather than from the field, so it does not depend
		// on this instance's stored value.
		RebateDetailRptParam reportQueryParam = ctx.getParam(RebateDetailRptParam.class.getName());
		// Loaded once per call and shared by all blocks.
		Map<String, String> colNameMap = getReportColConfig();

		for (SrcBlockConf blockConf : blockCollector) {
			// 允许来源数据不匹配
			blockConf.setAllowNotMatch(true);
			String srcEntity = blockConf.getSrcEntity();
			QFilter dataFs = blockConf.getDataFs();

			// Only these five source entities get extra conditions; a block for any other entity
			// keeps its filter unchanged.
			switch (srcEntity) {
				case "ocbsoc_saleorder":
					setSaleOrderFilter(reportQueryParam, dataFs, colNameMap.get("ocbsoc_saleorder"));
					break;
				case "ocbsoc_returnorder":
					setReturnOrderFilter(reportQueryParam, dataFs, colNameMap.get("ocbsoc_returnorder"));
					break;
				case "occba_balanceadjust":
					setBalanceAdjustFilter(reportQueryParam, dataFs, colNameMap.get("occba_balanceadjust"));
					break;
				case "occba_moneyincome":
					setMoneyIncomeFilter(reportQueryParam, dataFs, colNameMap.get("occba_moneyincome"));
					break;
				case "occba_flowrecord":
					setFlowRecordFilter(reportQueryParam, dataFs, colNameMap.get("occba_flowrecord"));
					break;
				default:
					break;
			}
		}
	}

	private Map<String, String> getReportColConfig() {
		 // Reads one fixed configuration record and maps each entry's source entity number to the
		 // name of its date-time column; if two entries name the same entity, the later one wins.
		 DynamicObject rptColCfg = BusinessDataServiceHelper.loadSingle(1555787018360081408L, "occba_rebateactrpt_colcfg");
		 DynamicObjectCollection configDetail = rptColCfg.getDynamicObjectCollection("entryentity");
		 Map<String, String> colNameMap = new HashMap<>(5);
		 for (DynamicObject colConfig : configDetail) {
			 colNameMap.put(DynamicObjectUtils.getString(colConfig.getDynamicObject("srcentity"), "number"), colConfig.getString("datatimecol"));
		 }
		return colNameMap;
	}

	/**
	 * 设置流水记录的过滤条件
	 */
	private void setFlowRecordFilter(RebateDetailRptParam reportQueryParam, QFilter dataFilter, String dateTimeColName) {
		Date beginDate = reportQueryParam.getBeginDate();
		Date endDate = reportQueryParam.getEndDate();
		// A null begin or end date leaves that side of the range open; the begin date is used as
		// given, while the end date is passed through DateUtil.getDayLast2.
		if (beginDate != null) {
			dataFilter.and(dateTimeColName, QCP.large_equals, beginDate);
		}
		if (endDate != null) {
			dataFilter.and(dateTimeColName, QCP.less_equals, DateUtil.getDayLast2(endDate));
		}
		// The flow record entity uses channel, customer, accout, org and stmcurrency, the same
		// field names the form's query-record drill-down filters on.
		dataFilter.and("channel", QCP.equals, reportQueryParam.getChannelId());
		dataFilter.and("customer", QCP.equals, reportQueryParam.getCustomerId());
		dataFilter.and("accout", QCP.equals, reportQueryParam.getAccountTypeId());
		dataFilter.and("org", QCP.equals, reportQueryParam.getOrgId());
		dataFilter.and("stmcurrency", QCP.equals, reportQueryParam.getCurrencyId());
	}

	private void setMoneyIncomeFilter(RebateDetailRptParam reportQueryParam, QFilter dataFilter, String dateTimeColName) {
		Date beginDate = reportQueryParam.getBeginDate();
		Date endDate = reportQueryParam.getEndDate();
		if (beginDate != null) {
			dataFilter.and(dateTimeColName, QCP.large_equals, beginDate);
		}
		if (endDate != null) {
			dataFilter.and(dateTimeColName, QCP.less_equals, DateUtil.getDayLast2(endDate));
		}
		// Income records keep payer and account ids at header level, but the settlement org sits
		// on the entry and is addressed by a path joined with '.'.
		dataFilter.and("paychannelid", QCP.equals, reportQueryParam.getChannelId());
		dataFilter.and("paycustomerid", QCP.equals, reportQueryParam.getCustomerId());
		dataFilter.and("moneyaccountid", QCP.equals, reportQueryParam.getAccountTypeId());
		dataFilter.and(StringUtils.join(".", "entryentity", "settleorgid"), QCP.equals, reportQueryParam.getOrgId());
		dataFilter.and("currencyid", QCP.equals, reportQueryParam.getCurrencyId());
	}

	private void setBalanceAdjustFilter(RebateDetailRptParam reportQueryParam, QFilter dataFilter, String dateTimeColName) {
		Date beginDate = reportQueryParam.getBeginDate();
		Date endDate = reportQueryParam.getEndDate();
		if (beginDate != null) {
			dataFilter.and(dateTimeColName, QCP.large_equals, beginDate);
		}
		if (endDate != null) {
			dataFilter.and(dateTimeColName, QCP.less_equals, DateUtil.getDayLast2(endDate));
		}
		// Adjust bills carry channel, customer, account type and currency on their entries, so
		// these use joined entry paths; only org is a header field.
		dataFilter.and(StringUtils.join(".", "entryentity", "channel"), QCP.equals, reportQueryParam.getChannelId());
		dataFilter.and(StringUtils.join(".", "entryentity", "customer"), QCP.equals, reportQueryParam.getCustomerId());
		dataFilter.and(StringUtils.join(".", "entryentity", "accounttype"), QCP.equals, reportQueryParam.getAccountTypeId());
		dataFilter.and("org", QCP.equals, reportQueryParam.getOrgId());
		dataFilter.and(StringUtils.join(".", "entryentity", "currency"), QCP.equals, reportQueryParam.getCurrencyId());
	}

	private void setReturnOrderFilter(RebateDetailRptParam reportQueryParam, QFilter dataFilter, String dateTimeColName) {
		Date beginDate = reportQueryParam.getBeginDate();
		Date endDate = reportQueryParam.getEndDate();
		if (beginDate != null) {
			dataFilter.and(dateTimeColName, QCP.large_equals, beginDate);
		}
		if (endDate != null) {
			dataFilter.and(dateTimeColName, QCP.less_equals, DateUtil.getDayLast2(endDate));
		}
		// Return orders use the balance channel, settlement org and settlement currency, and take
		// the account type from the recentryentity entry.
		dataFilter.and("balancechannelid", QCP.equals, reportQueryParam.getChannelId());
		dataFilter.and("customerid", QCP.equals, reportQueryParam.getCustomerId());
		dataFilter.and(StringUtils.join(".", "recentryentity", "accounttypeid"), QCP.equals, reportQueryParam.getAccountTypeId());
		dataFilter.and("settleorgid", QCP.equals, reportQueryParam.getOrgId());
		dataFilter.and("settlecurrencyid", QCP.equals, reportQueryParam.getCurrencyId());
	}

	private void setSaleOrderFilter(RebateDetailRptParam reportQueryParam, QFilter dataFilter, String dateTimeColName) {
		Date beginDate = reportQueryParam.getBeginDate();
		Date endDate = reportQueryParam.getEndDate();
		if (beginDate != null) {
			dataFilter.and(dateTimeColName, QCP.large_equals, beginDate);
		}
		if (endDate != null) {
			dataFilter.and(dateTimeColName, QCP.less_equals, DateUtil.getDayLast2(endDate));
		}
		// Field paths are identical to those in setReturnOrderFilter.
		dataFilter.and("balancechannelid", QCP.equals, reportQueryParam.getChannelId());
		dataFilter.and("customerid", QCP.equals, reportQueryParam.getCustomerId());
		dataFilter.and(StringUtils.join(".", "recentryentity", "accounttypeid"), QCP.equals, reportQueryParam.getAccountTypeId());
		dataFilter.and("settleorgid", QCP.equals, reportQueryParam.getOrgId());
		dataFilter.and("settlecurrencyid", QCP.equals, reportQueryParam.getCurrencyId());
	}

}
