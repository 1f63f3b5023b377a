/*
 * Serializable carrier for the business-account report conditions. BusinessAccountRptHandle reads
 * the id lists, currency, dates and previous period to build its filters, and reads the two flags
 * to decide on the sum-row transform and on bill-number links. BusinessAccountRptQuery writes the
 * head filters into it from the query.
 */
package kd.occ.occba.report.businessaccount;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BusinessAccountRptParam implements Serializable {

	/**
	 * Fixed version id used by Java serialization to check that saved and loaded forms match.
	 */
	private static final long serialVersionUID = 100000000000001L;

	/**
	 * Always used in an "in" filter on settleorgid, whether or not it is empty.
	 */
	private List<Long> settleOrgIdList;

	/**
	 * Optional; the handle adds a balancechannelid filter only when CommonUtils.isNull does not
	 * flag this list.
	 */
	private List<Long> settleChannelIdList;

	private List<Long> settleCustomerIdList;

	private List<Long> accountTypeIdList;

	/**
	 * A primitive, so it is 0 when never set, and it is used in an equality filter on currencyid.
	 */
	private long currencyId;

	/**
	 * Applied only to the channel balance source block, as its periodid condition.
	 */
	private long previousPeriodId;

	/**
	 * Inclusive lower bound of the bizdate filter.
	 */
	private Date fromDate;

	/**
	 * Exclusive upper bound of the bizdate filter.
	 */
	private Date toDate;

	private List<QFilter> headFilters;

	/**
	 * When true, BusinessAccountAddSumRowTransform is registered after the sum rows are added.
	 */
	private boolean isOnlyShowRowCount;
	/**
	 * Starts as an empty map, so the getter returns a non-null map unless the setter is given
	 * null.
	 */
	private Map<Long, Long> settleCustomerIdMap=new HashMap<>();
	
	//是否来源采购报表
	private boolean fromPurRpt;
	
	public List<Long> getSettleOrgIdList() {
		return settleOrgIdList;
	}

	public void setSettleOrgIdList(List<Long> settleOrgIdList) {
		this.settleOrgIdList = settleOrgIdList;
	}

	public List<Long> getSettleChannelIdList() {
		return settleChannelIdList;
	}

	public void setSettleChannelIdList(List<Long> settleChannelIdList) {
		this.settleChannelIdList = settleChannelIdList;
	}

	public List<Long> getSettleCustomerIdList() {
		return settleCustomerIdList;
	}

	public void setSettleCustomerIdList(List<Long> settleCustomerIdList) {
		this.settleCustomerIdList = settleCustomerIdList;
	}

	public List<Long> getAccountTypeIdList() {
		return accountTypeIdList;
	}

	public void setAccountTypeIdList(List<Long> accountTypeIdList) {
		this.accountTypeIdList = accountTypeIdList;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getPreviousPeriodId() {
		return previousPeriodId;
	}

	public void setPreviousPeriodId(long previousPeriodId) {
		this.previousPeriodId = previousPeriodId;
	}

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

	public boolean isOnlyShowRowCount() {
		return isOnlyShowRowCount;
	}

	public void setOnlyShowRowCount(boolean isOnlyShowRowCount) {
		this.isOnlyShowRowCount = isOnlyShowRowCount;
	}

	public Map<Long, Long> getSettleCustomerIdMap() {
		return settleCustomerIdMap;
	}

	public void setSettleCustomerIdMap(Map<Long, Long> settleCustomerIdMap) {
		this.settleCustomerIdMap = settleCustomerIdMap;
	}

	public boolean isFromPurRpt() {
		return fromPurRpt;
	}

	public void setFromPurRpt(boolean fromPurRpt) {
		this.fromPurRpt = fromPurRpt;
	}
	
}
