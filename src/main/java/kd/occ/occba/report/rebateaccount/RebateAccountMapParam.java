package kd.occ.occba.report.rebateaccount;

/**
 * Keys of the query parameter map for the rebate detail report; they share several names with the
 * report's field constants.
 */
public interface RebateAccountMapParam {

	String P_name = "rebateDetailRptParam";
	
	String F_org = "org";//组织
	String F_channel = "channel";//渠道
	String F_currency = "currency";//币别
	String F_customer = "customer";//客户
	String F_pooltype = "pooltype";//返利池类型
	String F_accounttype = "accounttype";// 返利账户类型
	String F_beginDate = "beginDate";// 开始时间
	String F_endDate = "endDate";// 结束时间
	String F_balance = "balance";   // 账户余额
	String F_rebateaccount = "rebateaccount";//返利账户
	String F_rptresult = "rptresult";//返利账户报表结果
	
	String F_beginamount = "beginamount";// 期初金额
	String F_differentamount = "differentamount";//差异金额
	
	
	/**
	 * 报表查询结果-返利流水记录
	 */
	String P_occba_rebaterecord_rpt = "occba_rebaterecord_rpt";


	//正常
	String E_normal = "A";
	//减少 - 往期余额0，本期收益为非正数（剔除扣减调整后,期初金额-本期变动>余额
	String E_decrease = "B";
	//增加 - 往期余额0，本期收益为非负数（剔除扣减调整后,期初金额-本期变动<余额
	String E_increase = "C";
}
