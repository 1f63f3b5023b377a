/*
 * Drives a channel account report form and also its purchase-side variant, which is recognised by
 * the entity name "occba_purchlaccount_rpt". On new data it fills default query values: the
 * assessment period covering today, and settlement organisations taken either from the user's
 * permissions or from the login channel. It also limits the F7 lookups and hides columns.
 * verifyQuery runs verifyRptParams first and only then buildReportParams, which packs a
 * ChannelAccountRptParam into the query's custom parameters. Four operations open the import page,
 * open a feedback form, or confirm and cancel confirmation of bills by writing or deleting
 * occba_checkconfirm records and adding occba_checkconfirmlog entries. Two values in the page
 * cache are shared: "selectedRows", written by confirm and cancel and read back by processRowData,
 * and the cached list of permitted organisations.
 */
package kd.occ.occba.report.channelaccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.BMallAppInfo;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.occba.report.util.RptUtil;

/**
 * Serves as the report plugin and as its own listener for F7 selection on three lookup fields and
 * for hyperlink clicks in the report grid.
 */
public final class ChannelAccountRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Columns that setSortAndFilter switches to header filtering in the report grid.
     */
    private static final Set<String> HEADFILTER_SET = Stream.of("settleorgid", "balancechannelid", "balancecustomerid",
            "remark", "srcbilltype", "srcbillno", "materialid").collect(Collectors.toCollection(HashSet::new));

    /**
     * Columns hidden on every column build. Rows still carry these values, and showDetailRpt and
     * the confirm logic read srcbillid and srcbillentity from row data.
     */
    private static final Set<String> HIDEFIELDSET = Stream.of("srcbillid", "srcbillentity", "accountdate", "saleorgid",
            "orderchannelid", "salechannelid", "srcbillid", "srcbillentryid", "srcbillentryseq", "paymentamounttype")
            .collect(Collectors.toCollection(HashSet::new));

    /**
     * Bill-detail columns whose visibility follows the showbilldetail checkbox each time columns
     * are created.
     */
    private static final Set<String> ENTRYHIDEFIELDSET = Stream.of("materialid", "ispresent", "unitid", "qty",
            "actualtaxprice").collect(Collectors.toCollection(HashSet::new));

    /***
     * 缓存key：有权限结算组织
     */
    private static final String CACHE_KEY_ORG_IDS = "hasPermissionOrg";

    /**
     * 导入核对数据标识
     */
    private static final String SAVECHECKACCOUNT = "savecheckaccount";

    /**
     * 发起反馈处理标识
     */
    private static final String CHECKFEEDBACK = "checkfeedback";

    /**
     * 确认标识
     */
    private static final String CHECKCONFIRM = "checkconfirm";

    /**
     * 取消确认标识
     */
    private static final String CHECKCANCEL = "checkcancel";

    /**
     * 导入核对数据页面
     */
    private static final String CHECKPAGE = "occba_checkaccountlist";

    /**
     * Each of the three lookup fields is null-checked, so a form lacking one of them still
     * registers the others. The report list "reportlistap" is used without a check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgF7 = this.getControl("settleorgid_h");
        if (orgF7 != null) {
            orgF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit channelF7 = this.getControl("balancechannelid_h");
        if (channelF7 != null) {
            channelF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit periodF7 = this.getControl("period");
        if (periodF7 != null) {
            periodF7.addBeforeF7SelectListener(this);
        }
        ReportList reportlist = getView().getControl("reportlistap");
        // Routes grid hyperlink clicks to hyperLinkClick.
        reportlist.addHyperClickListener(this);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String key = e.getFieldName();
        // Only the source bill number column opens a bill; clicks on any other hyperlink column do
        // nothing.
        if ("srcbillno".equals(key)) {
            showDetailRpt(e);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The common filter grid is trimmed before defaults are set, so the three id and sequence
        // fields never show up as filter options.
        removeCommonFilterGridCols();
        this.initQueryParamValue();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // In the purchase variant, changing the settlement channel recomputes the settlement
        // organisations from the channels' default authorisations. Choosing a period overwrites
        // both dates with that period's start and end times.
        switch (fieldKey) {
            case "balancechannelid_h":
                if (isFromPurRpt()) {
                    getModel().setValue("settleorgid_h", getSettleOrgIdByRelation());
                }
                break;
            case "period":
                Object obj = getModel().getValue("period");
                if (obj instanceof DynamicObject) {
                    DynamicObject periodDynObj = (DynamicObject) obj;
                    getModel().setValue("startdate", periodDynObj.getDate("starttime"));
                    getModel().setValue("enddate", periodDynObj.getDate("endtime"));
                }
            // The period case has no break and continues into default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();

        Object value = e.getValue();

        // The value is a comma-separated list of column keys. For example,
        // "balancechannelid,materialid" contains neither settleorgid nor balancecustomerid, so the
        // change is cancelled and updateView pushes the previous value back to the client.
        if ("showkeycols".equals(key)) { //汇总依据处理
            List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
            if (!keyCols.contains("settleorgid") && !keyCols.contains("balancecustomerid")) {
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中的结算“组织、结算客户”必选其一。", "ChannelAccountRptForm_0", "occ-occba-report"));
                e.setCancel(true);
                getView().updateView(key);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        switch (name) {
            case "settleorgid_h": //结算组织
                // Settlement organisation choices are limited to getSettleOrgIdList. The
                // isIncludeAllSub custom parameter is passed to the lookup form.
                F7Utils.addF7Filter(f7, new QFilter("id", "in", getSettleOrgIdList()));
                f7.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                break;
            case "balancechannelid_h": //结算渠道
                // Only channels the user is authorised for are offered. Outside the purchase
                // variant, channels whose customer is 0 are also excluded, which matches
                // buildReportParams dropping zero customer ids.
                QFilter filter = new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList(false));
                if (!isFromPurRpt()) {
                    filter.and(new QFilter("customer", "!=", 0L));
                }
                F7Utils.addF7Filter(f7, filter);
                break;
            case "period":
                // Joins each period entry to its assessment period header and keeps only entries
                // whose header has enable equal to "1".
                QFilter joinFiler = QFilter.join("periodid", String.join(".", "ocdbd_assess_period", "id"),
                        new QFilter(String.join(".", "ocdbd_assess_period", "enable"), "=", "1"));
                F7Utils.addF7Filter(f7, joinFiler);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        // buildReportParams runs only after validation succeeds. It writes into getQueryParam()'s
        // custom map, and its return value is not used here.
        boolean isVerify = verifyRptParams(view);
        if (isVerify) {
            buildReportParams();
        }
        return isVerify;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columnList = event.getColumns();
        for (AbstractReportColumn reportColumn : columnList) {
            // Every column is cast to ReportColumn before its field key is checked.
            ReportColumn column = (ReportColumn) reportColumn;
            // 隐藏字段隐藏
            if (HIDEFIELDSET.contains(column.getFieldKey())) {
                column.setHide(true);
            }
            //单据明细相关字段隐藏
            if (ENTRYHIDEFIELDSET.contains(column.getFieldKey())) {
                // Reads the checkbox from the current model, so toggling showbilldetail takes
                // effect the next time columns are built.
                column.setHide(!getModel().getDataEntity().getBoolean("showbilldetail"));
            }
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        for (SortAndFilterEvent event : list) {
            if (HEADFILTER_SET.contains(event.getColumnName())) {
                event.setFilter(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The grid selection is read once here and shared by all operation keys; keys not listed
        // in the switch ignore it.
        ReportList reportlistap = this.getView().getControl("reportlistap");
        AbstractGrid.GridState entryState = reportlistap.getEntryState();
        int[] selectedRows = entryState.getSelectedRows();//多选选中的行
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case SAVECHECKACCOUNT: //导入核对数据
                // Opens the import page as a modal dialog with no parameters.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(CHECKPAGE);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
                break;
            case CHECKFEEDBACK:     //发起反馈处理
                if (selectedRows == null || selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ChannelAccountRptForm_1", "occ-occba-report"));
                    break;
                }

                List<Map<String, Object>> feedBackParams = new ArrayList<>();
                // Only rows with linetype "0" produce entries. A selection made up entirely of
                // other line types leaves the list empty and shows the tip below.
                buildFeedBackParams(selectedRows, reportlistap, feedBackParams);
                if (CollectionUtils.isEmpty(feedBackParams)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行数据无需数据反馈。", "ChannelAccountRptForm_2", "occ-occba-report"));
                    break;
                }
                Map<String, Object> params = new HashMap<>(1);
                params.put("feedbackparams", feedBackParams);
                // Opens the feedback form as a new bill in a tab, passing the collected rows under
                // "feedbackparams"; setHasRight(true) is set on the show parameter.
                FormShowParameter backparameter = FormShowUtils.openNewForm("", "occba_checkaccountback_dp",
                        BMallAppInfo.getShowType(ShowType.NewTabPage), OperationStatus.ADDNEW, params);
                backparameter.setHasRight(true);
                this.getView().showForm(backparameter);
                break;
            case CHECKCONFIRM:  //确认
                if (selectedRows == null || selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ChannelAccountRptForm_1", "occ-occba-report"));
                    break;
                }
                saveCheckConfirm(selectedRows, reportlistap);
                break;
            case CHECKCANCEL:   //取消确认
                if (selectedRows == null || selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ChannelAccountRptForm_1", "occ-occba-report"));
                    break;
                }
                deleteCheckConfirm(selectedRows, reportlistap);
                break;

            default:
                break;
        }
        // super is called after the switch for every key, even when a tip was shown, because no
        // branch cancels the operation.
        super.beforeDoOperation(args);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (rowData != null && !rowData.isEmpty()) {
            // Restores the selection that saveCheckConfirm or deleteCheckConfirm stored before
            // refreshing. For example, the cached string "3,5," splits into ["3","5"] because
            // String.split drops the trailing empty element, so rows 3 and 5 are selected with row
            // 3 as focus.
            String selectedRowstr = getPageCache().get("selectedRows");
            if (selectedRowstr != null) {
                String[] split = selectedRowstr.split(",");
                int[] seletRows = new int[split.length];
                for (int i = 0; i < split.length; i++) {
                    seletRows[i] = Integer.parseInt(split[i]);
                }
                ReportList reportlistap = this.getView().getControl("reportlistap");
                reportlistap.selectRows(seletRows, seletRows[0]);
                // Removing the key limits the restore to the first non-empty row load after the
                // refresh.
                this.getPageCache().remove("selectedRows");
            }
        }
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Shows checkstatus in red wherever its value is '0'.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("checkstatus");
        cellStyleRule.setForeColor("#fb2323");
        cellStyleRule.setCondition("checkstatus='0'");
        cellStyleRules.add(cellStyleRule);
        super.setCellStyleRules(cellStyleRules);
    }

    /**
     * Appends to the caller's list in place, one map per selected row with linetype "0". Unlike
     * confirmation, it does not merge rows that share a bill number and type.
     */
    private void buildFeedBackParams(int[] selectedRows, ReportList reportlistap, List<Map<String, Object>> feedBackParams) {

        for (int selectedRow : selectedRows) {
            //报表数据
            DynamicObject reportData = reportlistap.getReportModel().getRowData(selectedRow);
            if (reportData == null)
                continue;
            String lineType = reportData.getString("linetype");
            if (StringUtils.equals(lineType, "0")) {
                Map<String, Object> srcBillParams = new HashMap<>(6);
                srcBillParams.put("srcbillno", reportData.getString("srcbillno"));
                srcBillParams.put("srcbillid", reportData.getLong("srcbillid"));
                srcBillParams.put("srcbilltype", reportData.getString("srcbilltype"));
                srcBillParams.put("payableamount", reportData.getBigDecimal("payableamount"));
                srcBillParams.put("paymentamount", reportData.getBigDecimal("paymentamount"));
                srcBillParams.put("remark", reportData.getString("remark"));

                feedBackParams.add(srcBillParams);
            }
        }
    }

    /**
     * Gathers the header fields into a ChannelAccountRptParam and stores it in the query's custom
     * parameters under the class's name.
     */
    private ChannelAccountRptParam buildReportParams() {
        ReportQueryParam param = getQueryParam();
        DynamicObject data = getModel().getDataEntity();
        ChannelAccountRptParam channelAccountRptParam = new ChannelAccountRptParam();

        // 结算组织参数
        channelAccountRptParam.setSettleOrgIdList(RptUtil.getBaseDataLongIds(this.getView(), "settleorgid_h"));

        // 结算渠道参数
        channelAccountRptParam.setSettleChannelIdList(RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h"));
        // 结算客户参数
        List<Long> customerIdList = RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h", "customer");
        // Channels with no customer give a 0 id. Every 0 is removed so the customer filter holds only
        // real customers.
        customerIdList.removeIf(id -> id == 0L);
        channelAccountRptParam.setSettleCustomerIdList(customerIdList);

        // Maps each channel's customer id to that channel's id. When two channels share a
        // customer, the merge keeps the first; for example, channels 11 and 12 both with customer
        // 7 give {7:11}.
        DynamicObjectCollection channelColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("balancechannelid_h");
        Map<Long, Long> settleCustomerIdMap = channelColl.stream().collect(
                Collectors.toMap(o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("fbasedataid"), "customer")
                        , o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("fbasedataid")), (r1, r2) -> r1));
        channelAccountRptParam.setSettleCustomerIdMap(settleCustomerIdMap);

        // 币别
        channelAccountRptParam.setCurrencyId(DynamicObjectUtils.getPkValue(data, "currencyid_h"));
        // 日期
        Date fromDate = RptUtil.getShortDate(data.getDate("startdate"));
        // The start date is cut to the start of its day, so the range starts at midnight.
        channelAccountRptParam.setFromDate(fromDate);
        // For example, an end date of 31 March at 15:00 becomes 1 April at 00:00, so the whole end
        // day falls inside the range.
        Date toDate = RptUtil.getShortDate(data.getDate("enddate"), 1); // 查询到第二天的0点
        channelAccountRptParam.setToDate(toDate);

        // 是否显示单据明细
        channelAccountRptParam.setShowBillDetail(data.getBoolean("showbilldetail"));
        // 是否只显示行数
        channelAccountRptParam.setOnlyShowRowCount(data.getBoolean("onlyshowrowcount"));

        // The object is put into the map before the last two setters run. Because the map holds
        // the same reference, readers still see fromPurRpt and previousPeriodId.
        param.getCustomParam().put(ChannelAccountRptParam.class.getName(), channelAccountRptParam);

        channelAccountRptParam.setFromPurRpt(isFromPurRpt());
        channelAccountRptParam.setPreviousPeriodId(getPreviousPeriodId());

        return channelAccountRptParam;
    }

    /**
     * Looks for a period entry whose start is on or before today and whose end is on or after it.
     * If there is none, period and dates stay empty and verifyRptParams blocks queries until the
     * user picks them.
     */
    private void initQueryParamValue() {
        Date nowDate = DateUtil.getDataFormat(KDDateUtils.now(), true);
        QFilter filter = new QFilter("starttime", "<=", nowDate);
        filter.and(new QFilter("endtime", ">=", nowDate));
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_entity",
                filter.toArray());
        if (dynObj != null) {
            this.getModel().setValue("period", dynObj.getLong("id"));
            this.getModel().setValue("startdate", dynObj.getDate("starttime"));
            this.getModel().setValue("enddate", dynObj.getDate("endtime"));
        }
        if (isFromPurRpt()) {
            // In the purchase variant, the login channel becomes the only settlement channel and
            // the organisations are derived from it.
            long channelId = B2BUserHelper.getLoginChannelId();
            Object[] balanceChannelIds = {channelId};
            this.getModel().setValue("balancechannelid_h", balanceChannelIds);
            this.getModel().setValue("settleorgid_h", getSettleOrgIdByRelation());
        } else {
            // Otherwise the user's current organisation becomes the default only if it is in the
            // permitted list and passes checkOrgFunction with "10". In every other case the field
            // is set to null and left empty.
            List<Long> orgIdList = getHasPermissionSettleOrg();
            Object[] ids = null;
            if (!CommonUtils.isNull(orgIdList) && orgIdList.contains(UserUtil.getOrgId())
                    && OrgUnitServiceHelper.checkOrgFunction(UserUtil.getOrgId(), "10")) {
                ids = new Object[]{UserUtil.getOrgId()};
            }
            this.getModel().setValue("settleorgid_h", ids);
        }

    }

    /**
     * 隐藏通用过滤条件中， 单据id、ID、行号三个字段
     */
    private Set<String> removeCommonFilterGridCols() {
        // Removes filter columns whose field name, up to the first dot, is one of these three. For
        // example, "srcbillid.number" is dropped. The returned set is not used by
        // afterCreateNewData.
        Set<String> removedPros = new HashSet<>();
        removedPros.add("srcbillid");
        removedPros.add("srcbillentryid");
        removedPros.add("srcbillentryseq");

        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (!removedPros.contains(fieldName.split("\\.")[0]))
                cols.add(info);
        }
        filterGrid.setFilterColumns(cols);
        return removedPros;
    }

    /**
     * 保存确认数据
     *
     * @param selectedRows  选中行索引
     * @param reportlistap  报表
     */
    private void saveCheckConfirm(int[] selectedRows, ReportList reportlistap) {
        //已选行索引
        int rowCount = selectedRows.length;
        // Every selected index is recorded, including rows skipped below, so processRowData can
        // reselect the whole selection after the refresh.
        StringBuilder rowStr = new StringBuilder();
        //汇总出入参数
        Set<String> srcBillNos = new HashSet<>(rowCount);
        Set<Long> srcBillIds = new HashSet<>(rowCount);
        Set<String> srcBillTypes = new HashSet<>(rowCount);
        //汇总去重
        List<String> lstUniqueValues = new ArrayList<>(rowCount);
        //唯一值和选中行数据对应关系
        Map<String, DynamicObject> uniqueReportDataMap = new HashMap<>(rowCount);
        for (int rowIndex : selectedRows) {
            rowStr.append(rowIndex);
            rowStr.append(",");
            //报表数据
            DynamicObject reportData = reportlistap.getReportModel().getRowData(rowIndex);
            if (reportData == null)
                continue;
            //只处理行类型为0的数据
            String lineType = reportData.getString("linetype");
            if (!StringUtils.equals(lineType, "0"))
                continue;
            //订单号
            String srcBillNo = reportData.getString("srcbillno");
            //单据Id
            long srcBillId = reportData.getLong("srcbillid");
            // 单据类型
            String srcBillType = reportData.getString("srcbilltype");
            //判断数据是否重复
            String uniqueValues = srcBillNo + "_" + srcBillType;
            // Rows are merged by the bill number plus type key, and the first row for each key is
            // kept. For example, two rows for the same bill with payment amounts 100 and 50
            // produce one confirmation whose checkamount is 100.
            if (!lstUniqueValues.contains(uniqueValues)) {
                lstUniqueValues.add(uniqueValues);
                uniqueReportDataMap.put(uniqueValues, reportData);
                // 传入基础数据
                srcBillNos.add(srcBillNo);
                srcBillIds.add(srcBillId);
                srcBillTypes.add(srcBillType);
            }
        }
        // Stored before any branch runs, because every branch below ends in a refresh.
        getPageCache().put("selectedRows", rowStr.toString());
        if (lstUniqueValues.size() != 0) {
            //如果有选中行方可进行下面逻辑，构建参数获取已确认的数据
            QFilter filters = new QFilter("srcbillno", "in", srcBillNos);
            filters.and("srcbillid", "in", srcBillIds);
            filters.and("srcbilltype", "in", srcBillTypes);
            String selectFields = "srcbillno,srcbilltype";
            DynamicObjectCollection checkEntities = QueryServiceHelper.query("occba_checkconfirm", selectFields, filters.toArray());
            //获取已确认过数据剔除
            for (DynamicObject checkEntry : checkEntities) {
                String srcBillNo = checkEntry.getString("srcbillno");
                String srcBillType = checkEntry.getString("srcbilltype");
                String uniqueValues = srcBillNo + "_" + srcBillType;
                uniqueReportDataMap.remove(uniqueValues);
            }
            //如果进行确认与未确认的行数相等，则此次选中行数据已确认，无法再次进行确认
            if (uniqueReportDataMap.size() != 0) {
                Date currentTime;
                long currentUserId;
                //获取bill实体并构建确认实体数据
                DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("occba_checkconfirm");
                List<DynamicObject> dataEntities = new ArrayList<>(rowCount);
                List<Map<String, Object>> lstCheckLog = new ArrayList<>(rowCount);
                // One user id and one timestamp are shared by every record and log entry in this
                // batch.
                currentUserId = UserServiceHelper.getCurrentUserId();
                currentTime = TimeServiceHelper.now();
                for (Map.Entry<String, DynamicObject> entry : uniqueReportDataMap.entrySet()) {
                    DynamicObject reportData = entry.getValue();
                    //订单号
                    String srcBillNo = reportData.getString("srcbillno");
                    //单据Id
                    long srcBillId = reportData.getLong("srcbillid");
                    //单据类型
                    String srcBillType = reportData.getString("srcbilltype");
                    //支付金额
                    BigDecimal paymentAmount = reportData.getBigDecimal("paymentamount");
                    //确认实体赋值
                    DynamicObject dataEntry = new DynamicObject(type);
                    dataEntry.set("srcbillno", srcBillNo);
                    dataEntry.set("srcbillid", srcBillId);
                    dataEntry.set("srcbilltype", srcBillType);
                    dataEntry.set("checkamount", paymentAmount);
                    dataEntry.set("checktime", currentTime);
                    dataEntry.set("checker", currentUserId);
                    dataEntities.add(dataEntry);

                    //更新确认日志
                    Map<String, Object> checkLogMap = new HashMap<>(3);
                    checkLogMap.put("srcbillno", srcBillNo);
                    checkLogMap.put("srcbillid", srcBillId);
                    checkLogMap.put("srcbilltype", srcBillType);
                    lstCheckLog.add(checkLogMap);
                }
                if (!CollectionUtils.isEmpty(dataEntities)) {
                    // The records are saved first and the log is written after, with status "A";
                    // cancellation writes "B".
                    SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
                    saveCheckConfirmLog(lstCheckLog, "A");
                }
                // 选中行数据确认成功
                this.getView().showSuccessNotification(ResManager.loadKDString("数据确认成功", "ChannelAccountRptForm_5", "occ-occba-report"));
                // The refresh reloads the rows, and processRowData then reselects them from the
                // cached indexes.
                this.getView().invokeOperation("refresh");
            } else {
                // 选中行数据已确认
                this.getView().showTipNotification(ResManager.loadKDString("选中行数据已确认", "ChannelAccountRptForm_4", "occ-occba-report"));
                reportlistap.refresh();
            }
        } else {
            // 选中行数据无需数据确认
            this.getView().showTipNotification(ResManager.loadKDString("选中行数据无需数据确认", "ChannelAccountRptForm_3", "occ-occba-report"));
            reportlistap.refresh();
        }
    }


    /**
     * 取消确认数据
     *
     * @param selectedRows  选中行索引
     * @param reportlistap  报表
     */
    private void deleteCheckConfirm(int[] selectedRows, ReportList reportlistap) {

        // Collects the distinct bill number and type pairs from rows with linetype "0". Each pair
        // gets one log map holding the bill id of the first row that had it.
        int rowCount = selectedRows.length;

        Set<String> srcBillNos = new HashSet<>(rowCount);
        Set<String> srcBillTypes = new HashSet<>(rowCount);
        List<Map<String, Object>> lstCheckLog = new ArrayList<>(rowCount);
        List<String> lstUniqueValues = new ArrayList<>(rowCount);
        StringBuilder rowStr = new StringBuilder();
        for (int rowIndex : selectedRows) {
            rowStr.append(rowIndex);
            rowStr.append(",");
            //报表数据
            DynamicObject reportData = reportlistap.getReportModel().getRowData(rowIndex);
            if (reportData == null)
                continue;
            //只处理行类型为0的数据
            String lineType = reportData.getString("linetype");
            if (!StringUtils.equals(lineType, "0"))
                continue;
            //订单号
            String srcBillNo = reportData.getString("srcbillno");
            //单据Id
            long srcBillId = reportData.getLong("srcbillid");
            //单据类型
            String srcBillType = reportData.getString("srcbilltype");
            //判断数据是否重复
            String uniqueValues = srcBillNo + "_" + srcBillType;
            if (!lstUniqueValues.contains(uniqueValues)) {
                lstUniqueValues.add(uniqueValues);
                srcBillNos.add(srcBillNo);
                srcBillTypes.add(srcBillType);
                //更新确认日志
                Map<String, Object> checkLogMap = new HashMap<>(3);
                checkLogMap.put("srcbillno", srcBillNo);
                checkLogMap.put("srcbillid", srcBillId);
                checkLogMap.put("srcbilltype", srcBillType);
                lstCheckLog.add(checkLogMap);
            }
        }
        // Stored before the early return so the refresh on that path also restores the selection.
        getPageCache().put("selectedRows", rowStr.toString());
        // Nothing to cancel when no selected row has linetype "0".
        if (CollectionUtils.isEmpty(srcBillNos)) {
            this.getView().showTipNotification(ResManager.loadKDString("选中行数据无需取消确认", "ChannelAccountRptForm_6", "occ-occba-report"));
            getView().invokeOperation("refresh");
            return;
        }

        // Unlike confirmation, cancellation does not filter on bill id. Every confirmation record
        // whose number and type form one of the selected number/type pairs is deleted.
        QFilter filters = new QFilter("srcbillno", "in", srcBillNos);
        filters.and("srcbilltype", "in", srcBillTypes);
        DynamicObjectCollection checkDatas = QueryServiceHelper.query("occba_checkconfirm", "id,srcbillno,srcbilltype", filters.toArray());
        // The query matches numbers and types as separate sets, so this check keeps only records
        // whose exact pair was selected. For example, with (A,T1) and (B,T2) selected, a stored
        // record for (A,T2) is returned by the query but dropped here.
        List<Long> idLst = checkDatas.stream().filter(x -> lstUniqueValues.contains(x.getString("srcbillno") + "_" + x.getString("srcbilltype")))
                .map(x -> DynamicObjectUtils.getLong(x, "id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(idLst)) {
            OperateOption option = OperateOption.create();
            // The delete runs with the ishasright variable set to "true".
            option.setVariableValue("ishasright", String.valueOf(true));
            // 业务对象：单据确认
            OperationResult result = OperationServiceHelper.executeOperate("delete", "occba_checkconfirm", idLst.toArray(), option);
            // On failure the result is shown and no log is written. On success, one "B" log entry
            // is saved for every selected pair, including pairs that had no record deleted.
            if (!result.isSuccess()) {
                this.getView().showOperationResult(result);
            } else {
                //保存取消确认日志
                saveCheckConfirmLog(lstCheckLog, "B");
                this.getView().showSuccessNotification(ResManager.loadKDString("取消确认成功", "ChannelAccountRptForm_7", "occ-occba-report"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("选中行数据均未确认", "ChannelAccountRptForm_8", "occ-occba-report"));
        }
        // The view is refreshed on every path that reaches here, whether the delete succeeded,
        // failed or was skipped.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 保存数据确认日志
     *
     */
    private void saveCheckConfirmLog(List<Map<String, Object>> lstCheckLog, String checkStatus) {
        // Writes one log record per map, all stamped with the same user, time and status code: "A"
        // from saveCheckConfirm and "B" from deleteCheckConfirm. An empty list saves nothing.
        DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("occba_checkconfirmlog");
        List<DynamicObject> checkLogEnities = new ArrayList<>(lstCheckLog.size());

        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentTime = TimeServiceHelper.now();
        DynamicObject checkLogEnitry;
        for (Map<String, Object> checkLogMap : lstCheckLog) {
            checkLogEnitry = new DynamicObject(type);

            checkLogEnitry.set("srcbillno", checkLogMap.get("srcbillno"));
            checkLogEnitry.set("srcbillid", checkLogMap.get("srcbillid"));
            checkLogEnitry.set("srcbilltype", checkLogMap.get("srcbilltype"));
            checkLogEnitry.set("checkstatus", checkStatus);
            checkLogEnitry.set("checktime", currentTime);
            checkLogEnitry.set("checker", currentUserId);
            checkLogEnities.add(checkLogEnitry);
        }
        if (!CollectionUtils.isEmpty(checkLogEnities)) {
            SaveServiceHelper.save(checkLogEnities.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询报表参数合法性校验
     *
     */
    private boolean verifyRptParams(IReportView view) {
        // All seven header fields must have a value. If any is empty, this method returns false
        // without showing a tip of its own.
        if (!RptUtil.isNull(view, "settleorgid_h") &&// 结算组织
                !RptUtil.isNull(view, "balancechannelid_h") &&// 结算渠道
                !RptUtil.isNull(view, "currencyid_h") &&// 币种
                !RptUtil.isNull(view, "startdate") &&// 开始日期
                !RptUtil.isNull(view, "enddate") &&  // 结束日期
                !RptUtil.isNull(view, "periodtype") &&// 会计期间类型
                !RptUtil.isNull(view, "period") //会计期间
        ) {
            DynamicObject data = getModel().getDataEntity();
            Date startDate = data.getDate("startdate");
            Date enddate = data.getDate("enddate");
            // Only an end date strictly before the start date fails, so a range that starts and
            // ends on the same day passes.
            if (enddate.before(startDate)) {
                getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。", "ChannelAccountRptForm_9", "occ-occba-report"));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 获取有权限的结算组织
     */
    private List<Long> getHasPermissionSettleOrg() {
        List<Long> orgIdList = null;
        // The permitted organisations are cached per page as JSON, so the permission service is
        // called once per page and later calls deserialize the cached list.
        String idStr = getView().getPageCache().get(CACHE_KEY_ORG_IDS);
        if (kd.occ.ocbase.common.util.StringUtils.isEmpty(idStr)) {
            String formId = this.getModel().getDataEntity().getDataEntityType().getName();
            // Asks for the current user's permitted organisations, using the form's entity name as
            // the form id, the app "occba", "10", and the fixed permission item string.
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserUtil.getCurrUserId(), "10", "occba", formId, "47150e89000000ac", true);
            orgIdList = allPermOrgs.getHasPermOrgs();
            // An empty or null result is replaced by a list holding only 0, and that list is
            // cached and handed to the organisation F7 filter.
            if (CommonUtils.isNull(orgIdList)) {
                orgIdList = new ArrayList<>(1);
                orgIdList.add(0L);
            }
            getView().getPageCache().put(CACHE_KEY_ORG_IDS, SerializationUtils.toJsonString(orgIdList));
        } else {
            orgIdList = SerializationUtils.fromJsonStringToList(idStr, Long.class);
        }
        return orgIdList;
    }

    /**
     * Opens the source bill read-only in a new main tab. The form id comes from the row's
     * srcbillentity primary key and the bill id from srcbillid.
     */
    private void showDetailRpt(HyperLinkClickEvent e) {
        ReportList reportList = (ReportList) e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(e.getRowIndex());
        String srcBillEntity = DynamicObjectUtils.getStrPkValue(rowData, "srcbillentity");
        long billId = rowData.getLong("srcbillid");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(srcBillEntity);
        parameter.setPkId(billId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * In the purchase variant, collects the company of each sale organisation authorised (type
     * "A") for the selected channels, without duplicates and in first-seen order. Otherwise it
     * returns the permitted organisations.
     */
    private List<Long> getSettleOrgIdList() {
        List<Long> settleOrgIdList;
        if (isFromPurRpt()) {
            List<Long> balanceChannelIdList = RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h");
            DynamicObjectCollection channelAuthDynObjColl = SaleOrderUtil.getChannelAuthColl(balanceChannelIdList, "A");
            settleOrgIdList = new ArrayList<>(16);
            if (!CommonUtils.isNull(channelAuthDynObjColl)) {
                for (DynamicObject dynObj : channelAuthDynObjColl) {
                    Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(dynObj.getLong("saleorg"), Boolean.FALSE, Boolean.TRUE);
                    if (!CollectionUtils.isEmpty(map)) {
                        // The company id is read from the map as text and parsed to a long.
                        long orgId = Long.parseLong(map.get("id").toString());
                        if (!settleOrgIdList.contains(orgId)) {
                            settleOrgIdList.add(orgId);
                        }
                    }
                }
            }

        } else {
            settleOrgIdList = getHasPermissionSettleOrg();
        }
        return settleOrgIdList;
    }

    /**
     * The report variant is chosen only by the data entity's name; every purchase-specific branch
     * in this form depends on this check.
     */
    private boolean isFromPurRpt() {
        return "occba_purchlaccount_rpt".equals(getModel().getDataEntity().getDataEntityType().getName());
    }

    /**
     * Returns 0 when no period is selected or no earlier entry is found. For entry sequence 3, it
     * loads the entry with sequence 2 under the same period header.
     */
    private long getPreviousPeriodId() {
        long previousPeriodId = 0L;
        Object obj = getModel().getValue("period");
        if (obj instanceof DynamicObject) {
            DynamicObject periodDynObj = (DynamicObject) obj;
            int entrySeq = periodDynObj.getInt("entryseq");
            int beforeEntrySeq = entrySeq - 1;

            long periodId = periodDynObj.getLong("periodid");
            // This holds whenever entrySeq is 1 or less. The previous period is then the entry
            // with the highest seq in the period header whose year is one less. For example, the
            // first entry of year N resolves to the last entry of year N-1.
            if (beforeEntrySeq <= 1 && entrySeq <= 1) {
                QFilter filter = new QFilter("id", "=", periodId);
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_period", filter.toArray());
                int periodYear = DynamicObjectUtils.getInt(dynObj, "periodyear");

                filter = new QFilter("periodyear", "=", periodYear - 1);
                dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_period", filter.toArray());
                if (dynObj != null) {
                    DynamicObject entryDynObj = dynObj.getDynamicObjectCollection("entity").stream().max(Comparator.comparing(o -> o.getInt("seq"))).get();
                    previousPeriodId = DynamicObjectUtils.getPkValue(entryDynObj);
                }
            } else {
                QFilter filter = new QFilter("periodid", "=", periodId);
                filter.and(new QFilter("entryseq", "=", beforeEntrySeq));
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_entity", filter.toArray());
                previousPeriodId = DynamicObjectUtils.getPkValue(dynObj);
            }
        }

        return previousPeriodId;
    }

    /**
     * Collects the company of the default type-"A" authorisation for each selected channel. Unlike
     * getSettleOrgIdList, duplicates are kept, and channels without an authorisation are skipped.
     */
    private Object[] getSettleOrgIdByRelation() {
        List<Long> settleOrgIdList = new ArrayList<>(16);
        List<Long> balanceChannelIdList = RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h");
        for (Long channelId : balanceChannelIdList) {
            DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(null, channelId, null, "A");
            if (channelAuthDynObj != null) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(channelAuthDynObj.getLong("saleorg"), Boolean.FALSE, Boolean.TRUE);
                if (!CollectionUtils.isEmpty(map)) {
                    settleOrgIdList.add(Long.parseLong(map.get("id").toString()));
                }
            }
        }
        // Returns an Object array so the result can be passed straight to setValue on the
        // multi-select field. With no channels selected, the empty array clears the field.
        return settleOrgIdList.toArray();
    }
}
