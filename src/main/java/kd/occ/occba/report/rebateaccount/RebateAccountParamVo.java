/*
 * Holds the query scope of one rebate account in serializable form: the date range, org, channel,
 * customer, currency, account type and pool type. It has plain getters and setters and does no
 * checks. The id fields are primitive longs, so any id left unset reads as 0. The two dates and
 * the pool type stay null until they are set.
 */
package kd.occ.occba.report.rebateaccount;

import java.io.Serializable;
import java.util.Date;

/**
 * 返利余额表查询参数：一个返利账户一组，放在查询的自定义参数中（键为本类名）
 */
public class RebateAccountParamVo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances written by one build readable by another as long as
	 * the fields still match.
	 */
	private static final long serialVersionUID = 100000000000002L;

	/**
	 * Nothing here checks that beginDate is on or before endDate. Callers fill both.
	 */
	private Date beginDate;

	private Date endDate;

	private long orgId;

	private long channelId;

	private long customerId;

	private long currencyId;

	private long accountTypeId;

	/**
	 * 返利池类型
	 */
	private String poolType;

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

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getAccountTypeId() {
		return accountTypeId;
	}

	public void setAccountTypeId(long accountTypeId) {
		this.accountTypeId = accountTypeId;
	}

	/**
	 * Null until it is set; the account types in the sample data carry pool codes such as 'P1'.
	 */
	public String getPoolType() {
		return poolType;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}
}
