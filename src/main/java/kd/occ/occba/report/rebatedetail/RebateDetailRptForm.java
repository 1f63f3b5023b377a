/*
 * Drives the rebate account flow detail report form: it fills its filter fields from a parameter
 * map passed by the opening view, and packs those fields into a RebateDetailRptParam before each
 * query. It then labels or annotates the returned rows. It also offers drill-downs: clicking a
 * bill number opens that source bill, the query-record button opens the flow-record list filtered
 * to the selected row, and the adjust button opens a balance adjustment form prefilled with the
 * difference amount. Every drill-down reads the current model values, so it reflects the filters
 * last set on the form.
 */
package kd.occ.occba.report.rebatedetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 返利账户流水明细
 * 
 */
public class RebateDetailRptForm extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * Key of the report grid control, used for hyperlink registration, selection reading and row
	 * lookup.
	 */
	private static final String CTL_REPORTLISTAP = "reportlistap";
	private static final String CTL_TOOLBARAP = "toolbarap";
	/**
	 * Toolbar item keys handled in itemClick; any other key falls through to the default branch
	 * and does nothing.
	 */
	private static final String BTN_CREATEADJUSTBILL = "createadjustbill";
	private static final String BTN_QUERYRECORD = "queryrecord";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Filling the model here gives buildReportQueryParam and the drill-down handlers the
		// passed-in filters to read later.
		initData();
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		// Rebuilds the custom query parameter from the current model on every query, so edits to
		// the filter fields are picked up each time.
		buildReportQueryParam();
	}

	private void initData() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Expects a map under this key from the opening view; the keys read below must match the
		// ones that view puts in.
		Map<String, Object> paramMap = (Map<String, Object>) showParameter.getCustomParam("rebateDetailRptParam");

		getModel().setValue("rebateaccount", paramMap.get("rebateaccount"));
		getModel().setValue("org", paramMap.get("org"));
		getModel().setValue("channel", paramMap.get("channel"));
		getModel().setValue("customer", paramMap.get("customer"));
		getModel().setValue("accounttype", paramMap.get("accounttype"));
		getModel().setValue("pooltype", paramMap.get("pooltype"));
		getModel().setValue("balance", paramMap.get("balance"));

		// Several model field names differ from their map keys here: for example, the map key
		// currency feeds search_currency and beginDate feeds begindate.
		getModel().setValue("search_currency", paramMap.get("currency"));
		getModel().setValue("begindate", paramMap.get("beginDate"));
		getModel().setValue("enddate", paramMap.get("endDate"));
		// search_beginamount later goes into the query parameter, and search_differentamount
		// becomes the adjustment amount when the adjust button is used.
		getModel().setValue("search_beginamount", paramMap.get("beginamount"));
		getModel().setValue("search_differentamount", paramMap.get("differentamount"));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String key = e.getFieldName();
		// 单据编号
		if ("billno".equals(key)) {
			showDetailRpt(e);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		ReportList reportlist = this.getView().getControl(CTL_REPORTLISTAP);
		// Without this registration, hyperLinkClick would never receive bill-number clicks from
		// the grid.
		reportlist.addHyperClickListener(this);

		// Routes toolbar clicks to itemClick.
		this.addItemClickListeners(CTL_TOOLBARAP);
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);

		// Rows are edited in place to fill the text columns beginamountcol and reson, which
		// RebateDetailRptHandle.buildShowColumn adds to the grid.
		for (DynamicObject row : rowData) {
			// A row with no source bill entity is taken as the opening-balance row and gets the
			// opening-amount label.
			if (row.getDynamicObject("billentity") == null) {
				row.set("beginamountcol", ResManager.loadKDString("期初金额", "RebateDetailRptForm_0", "occ-occba-report"));
			}
			// A sale order row whose billstatus is C or D and whose differentamount is nonzero,
			// for example -50.00, gets the abnormal-reason text; a difference of 0 or any other
			// status leaves reson untouched.
			if ("ocbsoc_saleorder".equalsIgnoreCase(DynamicObjectUtils.getString(row.getDynamicObject("billentity"), "number"))
					&& ("C".equalsIgnoreCase(row.getString("billstatus")) || "D".equalsIgnoreCase(row.getString("billstatus")))
					&& row.getBigDecimal("differentamount").compareTo(BigDecimal.ZERO) != 0) {
				row.set("reson", ResManager.loadKDString("1、订单变更；2、订单异常关闭；3、其他异常原因。", "RebateDetailRptForm_1", "occ-occba-report"));
			}
		}

	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);

		// The selection is read up front for every button, but only the query-record branch uses
		// it.
		ReportList reportlistap = this.getView().getControl(CTL_REPORTLISTAP);
		AbstractGrid.GridState entryState = reportlistap.getEntryState();
		int[] selectedRows = entryState.getSelectedRows();

		DynamicObject org = (DynamicObject) getModel().getValue("org");

		switch (evt.getItemKey()) {
			case BTN_CREATEADJUSTBILL:
				// The difference amount comes from the form model, not from a selected row, so
				// this button needs no selection.
				BigDecimal differentAmount = (BigDecimal) getModel().getValue("search_differentamount");

				// 返利账户
				DynamicObject rebateAccount = (DynamicObject) getModel().getValue("rebateaccount");

				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setFormId("occba_balanceadjust");

				// Custom params handed to occba_balanceadjust; the single-element list carries
				// only the current rebate account's id.
				Map<String, Object> paramMap = new HashMap<>(8);
				paramMap.put("isFromReport", Boolean.TRUE);
				// 差异余额
				paramMap.put("adjustAmount", differentAmount);
				List<Long> rebateAccountIdList = new ArrayList<>(1);
				rebateAccountIdList.add(DynamicObjectUtils.getPkValue(rebateAccount));
				paramMap.put("rebateAccountIdList", rebateAccountIdList);
				paramMap.put("orgId", DynamicObjectUtils.getPkValue(org));
				// 余额调整
				paramMap.put("billtype", 1184064738158648320L);

				formShowParameter.setCustomParams(paramMap);
				this.getView().showForm(formShowParameter);
				break;
			case BTN_QUERYRECORD:
				// Exactly one selected row is required; none or several shows the tip and stops.
				if (selectedRows == null || selectedRows.length == 0 || selectedRows.length > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RebateDetailRptForm_2", "occ-occba-report"));
					return;
				}
				// The selected index is a row index into the report model, which returns that
				// row's data for building the filter.
				DynamicObject reportData = reportlistap.getReportModel().getRowData(selectedRows[0]);

				ListFilterParameter listFilterParameter = this.buildListFilterParameter(reportData);
				ListShowParameter parameter = this.buildListShowParameter(listFilterParameter);
				this.getView().showForm(parameter);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the generic list form showing occba_flowrecord records in a new main tab.
	 */
	private ListShowParameter buildListShowParameter(ListFilterParameter listFilterParameter) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("bos_list");
		parameter.setBillFormId("occba_flowrecord");
		parameter.setListFilterParameter(listFilterParameter);
		return parameter;
	}

	/**
	 * Combines the form's current filters with the selected row's source bill: org, customer,
	 * channel, account type and currency must match by id, and createtime must fall between the
	 * begin and end dates, which are passed through DateUtil.getDayFirst and getDayLast2.
	 */
	private ListFilterParameter buildListFilterParameter(DynamicObject reportData) {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		DynamicObject customer = (DynamicObject) getModel().getValue("customer");
		DynamicObject channel = (DynamicObject) getModel().getValue("channel");
		DynamicObject accountType = (DynamicObject) getModel().getValue("accounttype");
		DynamicObject currency = (DynamicObject) getModel().getValue("search_currency");
		Date beginDate = (Date) getModel().getValue("begindate");
		Date endDate = (Date) getModel().getValue("enddate");

		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(new QFilter("org", "=", DynamicObjectUtils.getPkValue(org)));
		listFilterParameter.setFilter(new QFilter("customer", "=", DynamicObjectUtils.getPkValue(customer)));
		listFilterParameter.setFilter(new QFilter("channel", "=", DynamicObjectUtils.getPkValue(channel)));
		listFilterParameter.setFilter(new QFilter("accout", "=", DynamicObjectUtils.getPkValue(accountType)));
		listFilterParameter.setFilter(new QFilter("stmcurrency", "=", DynamicObjectUtils.getPkValue(currency)));
		listFilterParameter.setFilter(new QFilter("createtime", ">=", DateUtil.getDayFirst(beginDate)));
		listFilterParameter.setFilter(new QFilter("createtime", "<=", DateUtil.getDayLast2(endDate)));

		String billEntity = DynamicObjectUtils.getString(reportData.getDynamicObject("billentity"), "number");
		// Sale orders match by prefix across both sale order entities, so billno SO001 matches
		// flow records whose sourcebillno is SO001 or SO001-1; every other entity needs an exact
		// bill number and the same entity number.
		if ("ocbsoc_saleorder".equalsIgnoreCase(billEntity)) {
			listFilterParameter.setFilter(new QFilter("sourcebillno", "like", reportData.getString("billno") + "%"));
			listFilterParameter.setFilter(new QFilter("billentity", "in", new String[]{"ocbsoc_saleorder", "ocbsoc_xsaleorder"}));
		}
		else {
			listFilterParameter.setFilter(new QFilter("sourcebillno", "=", reportData.getString("billno")));
			listFilterParameter.setFilter(new QFilter("billentity", "=", billEntity));
		}

		return listFilterParameter;
	}

	/**
	 * 显示单据明细
	 */
	private void showDetailRpt(HyperLinkClickEvent e) {
		// The event source is the report list whose link was clicked; the clicked row index
		// selects the row data.
		ReportList reportList = (ReportList) e.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(e.getRowIndex());
		// The row's billentity primary key serves as the form id both for loading the bill and for
		// opening it.
		String srcBillEntity = DynamicObjectUtils.getStrPkValue(rowData, "billentity");
		String srcBillNumber = rowData.getString("billno");
		// Looks up the bill by its number within that entity to get the id needed to open it in
		// view mode.
		QFilter filter = new QFilter("billno", QCP.equals, srcBillNumber);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(srcBillEntity, filter.toArray());
		long billId = DynamicObjectUtils.getPkValue(bill);
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(srcBillEntity);
		parameter.setPkId(billId);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * 构造查询条件
	 */
	private void buildReportQueryParam() {
		// Only org, channel, customer, account type, currency, date range and begin amount go into
		// the parameter; other model fields such as balance are not passed.
		DynamicObject data = getModel().getDataEntity();
		RebateDetailRptParam rebateDetailRptParam = new RebateDetailRptParam();
		rebateDetailRptParam.setOrgId(DynamicObjectUtils.getPkValue(data, "org"));
		rebateDetailRptParam.setChannelId(DynamicObjectUtils.getPkValue(data, "channel"));
		rebateDetailRptParam.setCustomerId(DynamicObjectUtils.getPkValue(data, "customer"));
		rebateDetailRptParam.setAccountTypeId(DynamicObjectUtils.getPkValue(data, "accounttype"));
		rebateDetailRptParam.setCurrencyId(DynamicObjectUtils.getPkValue(data, "search_currency"));
		rebateDetailRptParam.setBeginDate(DynamicObjectUtils.getDate(data, "begindate"));
		rebateDetailRptParam.setEndDate(DynamicObjectUtils.getDate(data, "enddate"));
		rebateDetailRptParam.setBeginAmount(DynamicObjectUtils.getBigDecimal(data, "search_beginamount"));

		ReportQueryParam param = this.getQueryParam();
		// Stored under the class name, the same key RebateDetailRptHandle passes to ctx.getParam
		// to read the parameter back.
		param.getCustomParam().put(RebateDetailRptParam.class.getName(), rebateDetailRptParam);
	}
}
