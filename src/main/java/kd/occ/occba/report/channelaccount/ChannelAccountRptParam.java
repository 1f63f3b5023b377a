/*
 * Holds the user's channel account report choices. The id lists, dates and flags drive
 * ChannelAccountRptHandle's filters, key columns and transforms, and ChannelAccountRptQuery fills
 * headFilters. The class is Serializable, so any field type added to it needs to be serializable
 * as well.
 */
package kd.occ.occba.report.channelaccount;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Description: 渠道账户报表查询参数
 */

public class ChannelAccountRptParam implements Serializable {

    private static final long serialVersionUID = 100000000000001L;

    /**
     * 结算组织
     */
    private List<Long> settleOrgIdList;

    /**
     * 余额渠道
     */
    private List<Long> settleChannelIdList;

    /**
     * 客户
     */
    private List<Long> settleCustomerIdList;

    /**
     * 币种
     */
    private long currencyId;

    /**
     * 参数: 上一期间ID
     */
    private long previousPeriodId;

    /**
     * 参数: 期初日期
     */
    private Date fromDate;

    /**
     * 参数: 期末日期
     */
    private Date toDate;

    /**
     * 参数: 表头过滤条件
     */
    private List<QFilter> headFilters;

    /**
     * 参数: 是否显示明细
     */
    private boolean showBillDetail;

    /**
     * 参数: 仅显示汇总行
     */
    private boolean isOnlyShowRowCount;

    /**
     * 是否从采购报表进入
     */
    private boolean fromPurRpt;

    /**
     * 结算客户ID映射
     */
    private Map<Long, Long> settleCustomerIdMap = new HashMap<>();

    /**
     * The handle calls size() on this list without a null check, so it must be set before
     * setupCtx; one id yields an "=" filter and more yield "in".
     */
    public List<Long> getSettleOrgIdList() {
        return settleOrgIdList;
    }

    public void setSettleOrgIdList(List<Long> settleOrgIdList) {
        this.settleOrgIdList = settleOrgIdList;
    }

    /**
     * If left null or empty, the money income, channel balance and balance adjustment blocks are
     * not narrowed by channel.
     */
    public List<Long> getSettleChannelIdList() {
        return settleChannelIdList;
    }

    public void setSettleChannelIdList(List<Long> settleChannelIdList) {
        this.settleChannelIdList = settleChannelIdList;
    }

    /**
     * If left null or empty, the sales-out and receipt blocks return no rows; otherwise this list
     * filters balancecustomerid and the receipt payer.
     */
    public List<Long> getSettleCustomerIdList() {
        return settleCustomerIdList;
    }

    public void setSettleCustomerIdList(List<Long> settleCustomerIdList) {
        this.settleCustomerIdList = settleCustomerIdList;
    }

    /**
     * Matched with "=" against currencyid, so exactly one currency is reported.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Selects channel balance rows by periodid.
     */
    public long getPreviousPeriodId() {
        return previousPeriodId;
    }

    public void setPreviousPeriodId(long previousPeriodId) {
        this.previousPeriodId = previousPeriodId;
    }

    /**
     * The inclusive lower bound of the bizdate filter; toDate is its exclusive upper bound.
     */
    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public void setHeadFilters(List<QFilter> headFilters) {
        this.headFilters = headFilters;
    }

    /**
     * When true, entry, material, quantity and price columns become row keys.
     */
    public boolean isShowBillDetail() {
        return showBillDetail;
    }

    public void setShowBillDetail(boolean showBillDetail) {
        this.showBillDetail = showBillDetail;
    }

    /**
     * When true, ChannelAccountAddSumRowTransform is queued after the sum-row stage.
     */
    public boolean isOnlyShowRowCount() {
        return isOnlyShowRowCount;
    }

    public void setOnlyShowRowCount(boolean onlyShowRowCount) {
        isOnlyShowRowCount = onlyShowRowCount;
    }

    /**
     * When true, bill numbers are not shown as hyperlinks.
     */
    public boolean isFromPurRpt() {
        return fromPurRpt;
    }

    public void setFromPurRpt(boolean fromPurRpt) {
        this.fromPurRpt = fromPurRpt;
    }

    /**
     * Starts as an empty HashMap, but the setter accepts any map, including null.
     */
    public Map<Long, Long> getSettleCustomerIdMap() {
        return settleCustomerIdMap;
    }

    public void setSettleCustomerIdMap(Map<Long, Long> settleCustomerIdMap) {
        this.settleCustomerIdMap = settleCustomerIdMap;
    }
}
