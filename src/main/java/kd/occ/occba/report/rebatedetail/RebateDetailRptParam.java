/*
 * Carries the scope of the rebate detail report in serializable form: org, channel, customer,
 * account type, currency, date range and the opening amount. It has only plain accessors. The ids
 * are primitive longs and read as 0 when unset. The dates and the opening amount stay null until
 * they are set.
 */
package kd.occ.occba.report.rebatedetail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 返利账户明细表查询参数，放在查询的自定义参数中（键为本类名）
 */
public class RebateDetailRptParam implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible while the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 100000000000003L;

	private long orgId;

	private long channelId;

	private long customerId;

	private long accountTypeId;

	private long currencyId;

	/**
	 * The range is stored as given. No ordering or cutting to midnight is done here.
	 */
	private Date beginDate;

	private Date endDate;

	/**
	 * 期初金额
	 */
	private BigDecimal beginAmount;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getAccountTypeId() {
		return accountTypeId;
	}

	public void setAccountTypeId(long accountTypeId) {
		this.accountTypeId = accountTypeId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * May return null when the amount was never set. Unlike DynamicObjectUtils.getBigDecimal, this
	 * getter does not turn null into zero.
	 */
	public BigDecimal getBeginAmount() {
		return beginAmount;
	}

	public void setBeginAmount(BigDecimal beginAmount) {
		this.beginAmount = beginAmount;
	}
}
