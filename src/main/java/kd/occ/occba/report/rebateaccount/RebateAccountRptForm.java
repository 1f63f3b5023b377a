/*
 * Report form plugin for rebate account balances. When new data is created, the date range
 * defaults to the first of the current month through the current time. verifyQuery stops a query
 * unless both dates are set. beforeQuery loads the rebate accounts whose ids arrive in the show
 * parameter's "accountIdList" and stores one RebateAccountParamVo per account in the query's
 * custom parameters. For a single chosen row, a toolbar button opens either the flow record list
 * filtered to that row or the detail report, and clicking the "lastamount" hyperlink also opens
 * the detail report. Both row actions read begindate and enddate from the model at click time, so
 * the dates used may differ from those that produced the row.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 返利账户余额报表
 */
public class RebateAccountRptForm extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the report grid, used both to read the selection and to register the hyperlink
     * listener.
     */
    private static final String CTL_REPORTLISTAP = "reportlistap";
    private static final String BTN_QUERYRECORD = "queryrecord";
    private static final String TB_TOOLBARAP = "toolbarap";
    private static final String BTN_QUERYBILLACCOUNTRECORD = "querybillaccountrecord";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the base handler, so the date defaults are written on top of whatever the
        // base handler set.
        initDateTime();
    }

    /**
     * 点击工具栏按钮
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The selection is read for every toolbar item, including keys the switch ignores.
        ReportList reportlistap = this.getView().getControl(CTL_REPORTLISTAP);
        AbstractGrid.GridState entryState = reportlistap.getEntryState();
        int[] selectedRows = entryState.getSelectedRows();
        switch (evt.getItemKey()) {
            case BTN_QUERYRECORD:
                // Exactly one selected row is accepted; a null, empty or multi-row selection shows
                // a tip and stops.
                if (selectedRows == null || selectedRows.length == 0 || selectedRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RebateAccountRptForm_0", "occ-occba-report"));
                    return;
                }
                // The selected row index is resolved to its row object through the grid's report
                // model.
                DynamicObject reportData = reportlistap.getReportModel().getRowData(selectedRows[0]);
                ListFilterParameter listFilterParameter = this.buildListFilterParameter(reportData);
                // Opens the standard bos_list form over occba_flowrecord in a new main tab,
                // restricted by the filters built from the row.
                ListShowParameter parameter = this.buildListShowParameter(listFilterParameter);
                parameter.setListFilterParameter(listFilterParameter);
                this.getView().showForm(parameter);
                break;
            case BTN_QUERYBILLACCOUNTRECORD:
                // Same single-row rule as the flow record button.
                if (selectedRows == null || selectedRows.length == 0 || selectedRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RebateAccountRptForm_0", "occ-occba-report"));
                    return;
                }
                DynamicObject chooseReportData = reportlistap.getReportModel().getRowData(selectedRows[0]);
                this.showAccountDetailRptForm(chooseReportData);
                break;
            default:
                break;
        }
    }

    private ListShowParameter buildListShowParameter(ListFilterParameter listFilterParameter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setBillFormId("occba_flowrecord");
        parameter.setListFilterParameter(listFilterParameter);
        return parameter;
    }

    /**
     * Builds the flow record conditions from the chosen row's primary keys, plus a creation-time
     * window taken from the current date fields.
     */
    private ListFilterParameter buildListFilterParameter(DynamicObject reportData) {
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("org", "=", DynamicObjectUtils.getPkValue(reportData, "org")));
        listFilterParameter.setFilter(new QFilter("customer", "=", DynamicObjectUtils.getPkValue(reportData, "customer")));
        listFilterParameter.setFilter(new QFilter("channel", "=", DynamicObjectUtils.getPkValue(reportData, "channel")));
        // The flow record field "accout" is matched against the row's accounttype key.
        listFilterParameter.setFilter(new QFilter("accout", "=", DynamicObjectUtils.getPkValue(reportData, "accounttype")));
        listFilterParameter.setFilter(new QFilter("stmcurrency", "=", DynamicObjectUtils.getPkValue(reportData, "currency")));
        // The window is widened to whole days: from the start of the begin day through DateUtil's
        // day-end of the end day. For example, begin 5th 14:00 and end 20th 09:00 cover all of the
        // 5th through the 20th.
        listFilterParameter.setFilter(new QFilter("createtime", ">=", DateUtil.getDayFirst(beginDate)));
        listFilterParameter.setFilter(new QFilter("createtime", "<=", DateUtil.getDayLast2(endDate)));
        // Only records whose receivechannel equals 0 are listed.
        listFilterParameter.setFilter(new QFilter("receivechannel", "=", 0L));
        return listFilterParameter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations neither hyperLinkClick nor itemClick would be called for the
        // grid and toolbar.
        ReportList reportlist = this.getView().getControl(CTL_REPORTLISTAP);
        reportlist.addHyperClickListener(this);
        this.addItemClickListeners(TB_TOOLBARAP);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String key = e.getFieldName();
        // Only the lastamount column reacts, and the field name is compared case-insensitively.
        if ("lastamount".equalsIgnoreCase(key)) {
            this.showDetailRpt(e);
        }
    }

    /**
     * 显示明细表
     */
    private void showDetailRpt(HyperLinkClickEvent e) {
        // The event source is the report grid, so the row index refers to its model.
        ReportList reportList = (ReportList) e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(e.getRowIndex());
        this.showAccountDetailRptForm(rowData);
    }

    /**
     * Hands the row's dimensions and amounts to the occba_rebaterecord_rpt report in a new tab;
     * that report must read them from the "rebateDetailRptParam" custom parameter.
     */
    private void showAccountDetailRptForm(DynamicObject rowData) {
        Map<String, Object> paramMap = this.buildParamMap(rowData);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("occba_rebaterecord_rpt");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("rebateDetailRptParam", paramMap);
        this.getView().showForm(showParameter);
    }

    private Map<String, Object> buildParamMap(DynamicObject rowData) {
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        Map<String, Object> paramMap = new HashMap<>(8);
        // Base data fields are passed as primary key values rather than objects, and pooltype as a
        // plain string.
        paramMap.put("org", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "org"));
        paramMap.put("channel", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "channel"));
        paramMap.put("currency", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "currency"));
        paramMap.put("customer", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "customer"));
        paramMap.put("pooltype", DynamicObjectUtils.getString(rowData, "pooltype"));
        paramMap.put("accounttype", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "accounttype"));
        // These dates are the raw model values, not cut to day boundaries as in the list filter.
        paramMap.put("beginDate", beginDate);
        paramMap.put("endDate", endDate);
        // balance is the row's lastamount, which is the value behind the clicked hyperlink.
        paramMap.put("balance", rowData.getBigDecimal("lastamount"));
        paramMap.put("rebateaccount", DynamicObjectUtils.getDynamicObjectLPkValue(rowData, "rebateaccount"));
        paramMap.put("beginamount", DynamicObjectUtils.getBigDecimal(rowData, "beginamount"));
        paramMap.put("differentamount", rowData.getBigDecimal("differentamount"));
        return paramMap;
    }

    /**
     * 查询前准备参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The accounts are written into the form's current query parameter before the base handler
        // runs, so they are present when the query executes.
        ReportQueryParam param = this.getQueryParam();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> accountIdList = (List<Object>) showParameter.getCustomParam("accountIdList");
        List<RebateAccountParamVo> rebateAccountParamList = this.buildRebateAccountParams(accountIdList);
        // The key is the fully qualified class name, so the query side must use the same key to
        // find the list.
        param.getCustomParam().put(RebateAccountParamVo.class.getName(), rebateAccountParamList);
        super.beforeQuery(queryParam);
    }

    private List<RebateAccountParamVo> buildRebateAccountParams(List<Object> accountIdList) {
        // Only the named fields of ocdbd_rebateaccount are loaded for the accounts whose id is in
        // the passed list.
        QFilter filter = new QFilter("id", "in", accountIdList);
        String selectProperties = String.join(",", "org", "customer", "channel", "accounttype", "receivechannel", "setcurrency", "type");
        DynamicObject[] accountInfoList = BusinessDataServiceHelper.load("ocdbd_rebateaccount", selectProperties, filter.toArray());
        // One parameter object is built per loaded account, in the order the load returns them.
        List<RebateAccountParamVo> rebateAccountParamList = new ArrayList<>(accountInfoList.length);
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        for (DynamicObject accountInfo : accountInfoList) {
            RebateAccountParamVo param = new RebateAccountParamVo();
            // Both the end and the begin dates go through getDayFirst.
            param.setEndDate(DateUtil.getDayFirst(endDate));
            param.setBeginDate(DateUtil.getDayFirst(beginDate));
            param.setOrgId(DynamicObjectUtils.getPkValue(accountInfo, "org"));
            // The pool type comes from the account's "type" field and the currency from
            // "setcurrency".
            param.setPoolType(DynamicObjectUtils.getString(accountInfo, "type"));
            param.setChannelId(DynamicObjectUtils.getPkValue(accountInfo, "channel"));
            param.setCustomerId(DynamicObjectUtils.getPkValue(accountInfo, "customer"));
            param.setCurrencyId(DynamicObjectUtils.getPkValue(accountInfo, "setcurrency"));
            param.setAccountTypeId(DynamicObjectUtils.getPkValue(accountInfo, "accounttype"));
            rebateAccountParamList.add(param);
        }
        return rebateAccountParamList;
    }

    /**
     * 初始化时间
     */
    private void initDateTime() {
        // Example: opened on the 17th at 10:00, begindate becomes the 1st of that month and
        // enddate keeps the current date and time.
        Date nowDate = KDDateUtils.now();
        this.getModel().setValue("begindate", DateUtil.getFirstDayOfMonth(nowDate));
        this.getModel().setValue("enddate", nowDate);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks the dates in the query's filter, not the model, and checks the begin date first,
        // so at most one tip is shown.
        FilterInfo filterInfo = queryParam.getFilter();
        Date date = (Date) filterInfo.getValue("begindate");
        if (date == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择开始日期。", "RebateAccountRptForm_1", "occ-occba-report"));
            return false;
        } else {
            date = (Date) filterInfo.getValue("enddate");
            if (date == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择结束日期。", "RebateAccountRptForm_2", "occ-occba-report"));
                return false;
            } else {
                return true;
            }
        }
    }
}
