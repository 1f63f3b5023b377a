/*
 * Drives the business account report form: it fills default query values, filters the lookup (F7)
 * pickers, checks the header before a query runs and packs the header values into a
 * BusinessAccountRptParam placed in the query's custom parameters. Much of the behaviour branches
 * on isFromPurRpt, which checks whether the form's entity is the purchase variant of the report.
 * In that variant, settlement organizations are derived from the chosen channels' sales
 * authorizations. Otherwise they come from the user's permitted organizations, cached in the page
 * cache under CACHE_KEY_ORG_IDS. Grid events hide the source-bill id and entity columns, enable
 * header filtering on selected columns, and open the source bill when its number is clicked.
 */
package kd.occ.occba.report.businessaccount;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.occba.report.util.RptUtil;

/**
 * description: 业务账报表插件
 *
 */
public final class BusinessAccountRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Report column keys whose header filter is switched on in setSortAndFilter; the header fields
     * carry the same names with an "_h" suffix.
     */
    private static final Set<String> HEADFILTER_SET = Stream.of("settleorgid", "balancechannelid", "balancecustomerid", "remark", "srcbilltype", "srcbillno","accountypeid").collect(Collectors.toCollection(HashSet::new));
    /**
     * Columns hidden in afterCreateColumn; showDetailRpt still reads them from the row data to
     * open the source bill.
     */
    private static final Set<String> HIDEFIELDSET = Stream.of("srcbillid", "srcbillentity").collect(Collectors.toCollection(HashSet::new));

    private static final String CACHE_KEY_ORG_IDS = "hasPermissionOrg";// 当前用户有权限的结算组织
    private static final String SAVECHECKACCOUNT = "savecheckaccount";// 数据归档
    private static final String CHECKPAGE = "occba_checkbusaccountlist";// 数据归档列表

    @Override
    public void registerListener(EventObject e) {
        // Only the four header pickers found on the form get this plugin as their F7 listener; a
        // missing control is skipped.
        super.registerListener(e);

        BasedataEdit orgF7 = this.getControl("settleorgid_h");
        if (orgF7 != null) {
            orgF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit channelF7 = this.getControl("balancechannelid_h");
        if (channelF7 != null) {
            channelF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit customerF7 = this.getControl("balancecustomerid_h");
        if (customerF7 != null) {
            customerF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit periodF7 = this.getControl("period");
        if (periodF7 != null) {
            periodF7.addBeforeF7SelectListener(this);
        }
        // Unlike the pickers, the report list is not null-checked, so the form must contain a
        // "reportlistap" control.
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String key = e.getFieldName();
        // Only the source bill number column is a live link; clicks on other hyperlink columns are
        // ignored.
        if ("srcbillno".equals(key)) {
            this.showDetailRpt(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 移除通用过滤中的源单ID列
        this.removeCommonFilterGridCols();

        // 初始化查询条件中的默认值
        this.initQueryParamValue();

        // 初始化汇总数据
        this.getModel().setValue("sumkeycols", this.getModel().getValue("showkeycols"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty changed = e.getProperty();
        String fieldKey = changed.getName();

        switch (fieldKey) {
            case "settleorgid_h":
                // 清空结算客户的值
                this.getModel().setValue("balancecustomerid_h", null);
                break;
            case "period":
                // 设置period的开始、结束日期
                Object obj = this.getModel().getValue("period");
                // A cleared period is not a DynamicObject, so the existing start and end dates
                // stay as they are.
                if (obj instanceof DynamicObject) {
                    DynamicObject periodDynObj = (DynamicObject) obj;
                    this.getModel().setValue("startdate", periodDynObj.getDate("starttime"));
                    this.getModel().setValue("enddate", periodDynObj.getDate("endtime"));
                }
                break;
            case "balancechannelid_h":
                if (this.isFromPurRpt()) {
                    // 业务账深度分析：根据渠道获取对应的组织
                    this.getModel().setValue("settleorgid_h", this.getSettleOrgIdByRelation());
                }
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // 汇总依据必须包含结算组织或结算客户
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        if ("showkeycols".equals(key)) {
            // The control posts back a comma-separated string of column keys, for example
            // "settleorgid,remark". That list passes the check; "remark,srcbillno" is rejected.
            List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
            if (!keyCols.contains("settleorgid") && !keyCols.contains("balancecustomerid")) {
                this.getView().showTipNotification(ResManager.loadKDString("“汇总依据”中的“结算组织、结算客户”必选其一。", "BusinessAccountRptForm_0", "occ-occba-report"));
                e.setCancel(true);
                // 如果取消，需要updateView
                this.getView().updateView(key);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();

        QFilter filter = null;
        switch (name) {
            // 设置结算组织的查询范围：销售体系（sale）、采购体系（purposing）
            case "settleorgid_h":
                // 设置结算组织
                F7Utils.addF7Filter(f7, new QFilter("id", "in", this.getSettleOrgIdList()));
                // The isIncludeAllSub flag is passed to the picker form as a custom parameter.
                f7.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                break;
            case "balancechannelid_h":
                // 渠道的过滤条件增加客户不为空
                filter = new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList(false));
                if (!this.isFromPurRpt()) {
                    // 采购深度分析中渠道不做限制
                    filter.and(new QFilter("customer", "!=", 0L));
                }
                F7Utils.addF7Filter(f7, filter);
                break;
            case "balancecustomerid_h":// 结算客户限制为：结算组织的客户
                // Without a settlement organization the customer picker does not open at all.
                if (RptUtil.isNull(this.getView(), "settleorgid_h")) {
                    f7.setCancel(true);
                    return;
                }

                List<Long> settleOrgIdList = RptUtil.getBaseDataLongIds(this.getView(), "settleorgid_h");
                // Fallback filter, kept only when no organization ids could be read.
                QFilter qFilter = new QFilter("id", "=", 0L);
                if (!settleOrgIdList.isEmpty()) {
                    // Customer base data visible to each settlement organization is ORed together.
                    // For orgs [100, 200] the filter is filter(100) OR filter(200), so a customer
                    // visible to either one is offered.
                    qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", settleOrgIdList.get(0));
                    for (int i = 1; i < settleOrgIdList.size(); i++) {
                        qFilter.or(BaseDataServiceHelper.getBaseDataFilter("bd_customer", settleOrgIdList.get(i)));
                    }
                }
                F7Utils.addF7Filter(f7, qFilter);
                break;
            case "period":
                // 期间过滤条件：启用的期间
                String properties = String.join(".","ocdbd_assess_period", "id");
                // Limits the period entries to those whose parent assessment period is enabled, by
                // joining periodid to that period's id.
                QFilter joinFiler = QFilter.join("periodid", properties, new QFilter(String.join(".", "ocdbd_assess_period", "enable"), "=", "1"));
                F7Utils.addF7Filter(f7, joinFiler);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        // The parameter object is rebuilt only for a query that passes validation. Otherwise the
        // query is refused, and any tip was already shown by verifyRptParams.
        boolean isVerify = this.verifyRptParams(view);
        if (isVerify) {
            this.buildReportParams();
        }
        return isVerify;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columnList = event.getColumns();
        for (AbstractReportColumn reportColumn : columnList) {
            // Every created column is assumed to be a ReportColumn; any other column type would
            // fail this cast.
            ReportColumn column = (ReportColumn) reportColumn;
            if (HIDEFIELDSET.contains(column.getFieldKey())) {
                column.setHide(true);
            }
        }
    }

    /**
     * 设置排序列的过滤
     *
     * @param list 事件
     */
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
        // 重写beforeDoOperation方法，执行操作之前执行
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            // 数据归档
            case SAVECHECKACCOUNT:
                // 弹出数据归档列表
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(CHECKPAGE);
                // The archive list is shown as a modal dialog over the report.
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);
    }

    /**
     * 构建报表查询参数
     *
     * @return 查询参数
     */
    private BusinessAccountRptParam buildReportParams() {
        ReportQueryParam param = this.getQueryParam();
        DynamicObject data = this.getModel().getDataEntity();

        // 将表头上的查询参数，存在到ReportQueryParam中
        BusinessAccountRptParam businessAccountRptParam = new BusinessAccountRptParam();
        // Organization, channel, customer and account type ids are each read as a list of long ids
        // from the multi-select header fields.
        businessAccountRptParam.setSettleOrgIdList(RptUtil.getBaseDataLongIds(this.getView(), "settleorgid_h"));
        businessAccountRptParam.setSettleChannelIdList(RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h"));
        businessAccountRptParam.setSettleCustomerIdList(RptUtil.getBaseDataLongIds(this.getView(), "balancecustomerid_h"));
        // The channel collection is read from the full data entity. Each row holds the chosen
        // channel under "fbasedataid".
        DynamicObjectCollection channelColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("balancechannelid_h");
        /* 获取渠道对应的客户存到map中
         */
        Map<Long, Long> settleCustomerIdMap = channelColl.stream().collect(Collectors.toMap(o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("fbasedataid"), "customer"), o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("fbasedataid")), (r1, r2) -> r1));
        businessAccountRptParam.setSettleCustomerIdMap(settleCustomerIdMap);
        businessAccountRptParam.setAccountTypeIdList(RptUtil.getBaseDataLongIds(this.getView(), "accountypeid_h"));

        businessAccountRptParam.setCurrencyId(DynamicObjectUtils.getPkValue(data, "currencyid_h"));
        // The start and end dates are normalized through RptUtil; the end date call takes an extra
        // argument of 1.
        Date fromDate = RptUtil.getShortDate(data.getDate("startdate"));
        businessAccountRptParam.setFromDate(fromDate);
        Date toDate = RptUtil.getShortDate(data.getDate("enddate"), 1);
        businessAccountRptParam.setToDate(toDate);
        // 只显示总行数
        businessAccountRptParam.setOnlyShowRowCount(data.getBoolean("onlyshowrowcount"));

        // The map holds this same object, so the previous period and variant flag set below still
        // reach the stored parameter.
        param.getCustomParam().put(BusinessAccountRptParam.class.getName(), businessAccountRptParam);

        // 获取上一期间的值
        businessAccountRptParam.setPreviousPeriodId(this.getPreviousPeriodId());
        businessAccountRptParam.setFromPurRpt(this.isFromPurRpt());
        return businessAccountRptParam;
    }

    /**
     * 初始化查询条件中的默认值
     */
    private void initQueryParamValue() {
        // 设置默认值
        Date nowDate = DateUtil.getDataFormat(KDDateUtils.now(), true);
        QFilter filter = new QFilter("starttime", "<=", nowDate);
        filter.and(new QFilter("endtime", ">=", nowDate));
        // Looks up the assessment period entry whose start and end range contains today. If none
        // exists, the period and date fields are left empty.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_entity", filter.toArray());
        if (dynObj != null) {
            this.getModel().setValue("period", dynObj.getLong("id")); // 账期
            this.getModel().setValue("startdate", dynObj.getDate("starttime"));
            this.getModel().setValue("enddate", dynObj.getDate("endtime"));
        }

        if (this.isFromPurRpt()) {
            // 采购深度分析：获取登录用户的渠道
            long channelId = B2BUserHelper.getLoginChannelId();
            // The header channel field is multi-select, so the single login channel id is wrapped
            // in an array.
            Object[] balanceChannelIds = {channelId};
            this.getModel().setValue("balancechannelid_h", balanceChannelIds);
            // 根据渠道关系获取结算组织
            this.getModel().setValue("settleorgid_h", this.getSettleOrgIdByRelation());
        } else {
            // 获取有权限的结算组织
            List<Long> orgIdList = this.getHasPermissionSettleOrg();

            // 如果当前登录用户的组织在有权限结算组织范围内，带出用户当前所属组织，
            // 否则，结算组织为空。
            Object[] ids = null;
            if (!CommonUtils.isNull(orgIdList)) {
                // The user's own organization is preselected only if it is among the permitted
                // organizations and passes the organization function check with code "10".
                // Otherwise null is set, which leaves the settlement organization empty.
                if (orgIdList.contains(UserUtil.getOrgId()) && OrgUnitServiceHelper.checkOrgFunction(UserUtil.getOrgId(), "10")) {
                    ids = new Object[]{UserUtil.getOrgId()};
                }

            }
            this.getModel().setValue("settleorgid_h", ids);
        }
    }

    /**
     * 移除通用过滤中的源单ID列
     */
    private Set<String> removeCommonFilterGridCols() {
        // Holds the field roots to drop; the set is also returned to the caller.
        Set<String> removedPros = new HashSet<>();
        removedPros.add("srcbillid");
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            // Only the part before the first dot is compared, so nested fields such as
            // "srcbillid.xxx" are removed along with "srcbillid".
            if (!removedPros.contains(fieldName.split("\\.")[0])) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
        return removedPros;
    }

    /**
     * 参数验证
     *
     * @param view 表单分析服务接口
     */
    private boolean verifyRptParams(IReportView view) {
        // Any missing required header value stops the query without a message.
        if (RptUtil.isNull(view, "settleorgid_h") || RptUtil.isNull(view, "currencyid_h") || RptUtil.isNull(view, "startdate") || RptUtil.isNull(view, "enddate") || RptUtil.isNull(view, "periodtype") || RptUtil.isNull(view, "period")) {
            return false;
        }

        // A channel value counts as empty when it is null or an empty collection; the customer
        // check below uses the same rule.
        boolean isChannelNull = this.getModel().getValue("balancechannelid_h") == null;
        if (this.getModel().getValue("balancechannelid_h") instanceof DynamicObjectCollection) {
            isChannelNull = CommonUtils.isNull((DynamicObjectCollection) this.getModel().getValue("balancechannelid_h"));
        }

        boolean isCustomerNull = this.getModel().getValue("balancecustomerid_h") == null;
        if (this.getModel().getValue("balancecustomerid_h") instanceof DynamicObjectCollection) {
            isCustomerNull = CommonUtils.isNull((DynamicObjectCollection)this.getModel().getValue("balancecustomerid_h"));
        }

        // 结算渠道和结算客户不能同时为空
        if (isChannelNull && isCustomerNull) {
            this.getView().showTipNotification(ResManager.loadKDString("结算渠道和结算客户不能同时为空。", "BusinessAccountRptForm_1", "occ-occba-report"));
            return false;
        }

        DynamicObject data = this.getModel().getDataEntity();
        Date startDate = data.getDate("startdate");
        Date enddate = data.getDate("enddate");

        // 过滤条件：结束日期小于开始日期
        if (enddate.before(startDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。", "BusinessAccountRptForm_2", "occ-occba-report"));
            return false;
        }
        return true;
    }

    /**
     * 获取当前用户有权限的结算组织
     */
    private List<Long> getHasPermissionSettleOrg() {
        List<Long> orgIdList = null;
        // The first call asks the permission service and caches the result as JSON in the page
        // cache; later calls only deserialize that cached list.
        String idStr = this.getView().getPageCache().get(CACHE_KEY_ORG_IDS);
        if (StringUtils.isEmpty(idStr)) {
            String formId = this.getModel().getDataEntity().getDataEntityType().getName();
            // The permission query is scoped to the current user, the "occba" application and this
            // form's entity name, with the given permission item id.
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserUtil.getCurrUserId(),
                    "10", "occba", formId, "47150e89000000ac", true);
            orgIdList = allPermOrgs.getHasPermOrgs();
            // An empty permission result is replaced by a one-element list holding 0L, so the
            // cache always stores a non-empty value and the service is not called again.
            if (CommonUtils.isNull(orgIdList)){
                orgIdList = new ArrayList<>(1);
                orgIdList.add(0L);
            }
            this.getView().getPageCache().put(CACHE_KEY_ORG_IDS, SerializationUtils.toJsonString(orgIdList));
        } else {
            orgIdList = SerializationUtils.fromJsonStringToList(idStr, Long.class);
        }

        return orgIdList;
    }

    /**
     * 查看源单据详情
     */
    private void showDetailRpt(HyperLinkClickEvent e) {
        ReportList reportList = (ReportList) e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The row index comes from the click event, so the row read is the one whose bill number
        // was clicked.
        DynamicObject rowData = reportModel.getRowData(e.getRowIndex());
        // The source entity column is a base data reference whose primary key string is used as
        // the form id to open.
        String srcBillEntity = DynamicObjectUtils.getStrPkValue(rowData, "srcbillentity");

        // 获取源单据ID
        long billId = rowData.getLong("srcbillid");

        // 业务单据打开：根据单据类型打开对应的单据
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(srcBillEntity);
        parameter.setPkId(billId);
        parameter.setStatus(OperationStatus.VIEW);
        // The bill opens read-only in a new main tab, leaving the report page in place.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * 获取上一期间的值
     *
     * @return id
     */
    private long getPreviousPeriodId() {
        long previousPeriodId = 0L;
        Object obj = this.getModel().getValue("period");
        // Without a selected period the method returns 0L.
        if (obj instanceof DynamicObject) {
            DynamicObject periodDynObj = (DynamicObject) obj;
            int entrySeq = periodDynObj.getInt("entryseq");
            int beforeEntrySeq = entrySeq - 1;
            long periodId = periodDynObj.getLong("periodid");
            DynamicObject entryDynObj;
            // This is true exactly when entrySeq > 1. Then the entry with the previous sequence in
            // the same period is used: entry 4 of a period gives entry 3.
            if (beforeEntrySeq > 1 || entrySeq > 1) {
                QFilter filter = new QFilter("periodid", "=", periodId);
                filter.and(new QFilter("entryseq", "=", beforeEntrySeq));
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_entity", filter.toArray());
                previousPeriodId = DynamicObjectUtils.getPkValue(dynObj);
            } else {
                // 查询上一年度的最后一条记录
                QFilter filter = new QFilter("id", "=", periodId);
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_period", filter.toArray());
                int periodYear = DynamicObjectUtils.getInt(dynObj, "periodyear");

                filter = new QFilter("periodyear", "=", (periodYear - 1));
                dynObj = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_assess_period", filter.toArray());
                // If no period exists for the previous year, the result stays 0L.
                if (dynObj != null) {
                    entryDynObj = dynObj.getDynamicObjectCollection("entity").stream().max(Comparator.comparing(o -> o.getInt("seq"))).get();
                    previousPeriodId = DynamicObjectUtils.getPkValue(entryDynObj);
                }
            }
        }
        return previousPeriodId;
    }

    /**
     * 获取结算组织
     *
     * @return 结算组织
     */
    private List<Long> getSettleOrgIdList() {
        List<Long> settleOrgIdList;
        // In the purchase variant the organizations follow the currently chosen channels, so with
        // no channel chosen the list is empty.
        if (this.isFromPurRpt()) {
            // 获取渠道列表
            List<Long> balanceChannelIdList = RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h");

            // 获取渠道授权的销售组织
            DynamicObjectCollection channelAuthDynObjColl = SaleOrderUtil.getChannelAuthColl(balanceChannelIdList, "A");
            settleOrgIdList = new ArrayList<>(16);

            if (!CommonUtils.isNull(channelAuthDynObjColl)) {
                for (DynamicObject dynObj : channelAuthDynObjColl) {
                    // Each authorized sales organization is mapped to its company, and the company
                    // id becomes a settlement organization.
                    Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(dynObj.getLong("saleorg"), Boolean.FALSE, Boolean.TRUE);
                    if (!CollectionUtils.isEmpty(map)) {
                        long orgId = Long.parseLong(map.get("id").toString());
                        // Several sales organizations can map to the same company, so ids are
                        // added only once. Sales orgs 7 and 8 under company 3 give [3].
                        if (!settleOrgIdList.contains(orgId)) {
                            settleOrgIdList.add(orgId);
                        }
                    }
                }
            }
        } else {
            // 获取有权限的结算组织ID
            settleOrgIdList = this.getHasPermissionSettleOrg();
        }

        return settleOrgIdList;
    }

    /**
     * 当前报表是否是从采购深度分析发起的
     */
    private boolean isFromPurRpt() {
        // The purchase variant is recognized only by this exact entity name; any other form name
        // takes the permission-based path.
        return "occba_purbusiaccount_rpt".equals(this.getModel().getDataEntity().getDataEntityType().getName());
    }

    /**
     * 根据渠道关系获取结算组织
     */
    private Object[] getSettleOrgIdByRelation() {
        List<Long> settleOrgIdList = new ArrayList<>(16);
        List<Long> balanceChannelIdList = RptUtil.getBaseDataLongIds(this.getView(), "balancechannelid_h");
        DynamicObject channelAuthDynObj;
        Map<String, Object> map;
        for (Long channelId : balanceChannelIdList) {
            // Only each channel's default authorization of type "A" is used, passing null for the
            // other two arguments.
            channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(null, channelId, null, "A");
            if (channelAuthDynObj != null) {
                map = OrgUnitServiceHelper.getCompanyByOrg(channelAuthDynObj.getLong("saleorg"), Boolean.FALSE, Boolean.TRUE);
                if (!CollectionUtils.isEmpty(map)) {
                    // No duplicate check here: two channels whose default authorizations lead to
                    // the same company add that company id twice.
                    settleOrgIdList.add(Long.parseLong(map.get("id").toString()));
                }
            }
        }
        // Returned as Object[] so it can be set straight into the multi-select settlement
        // organization field.
        return settleOrgIdList.toArray();
    }
}
