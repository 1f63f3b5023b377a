package kd.occ.occba.report.rebateaccount;

/**
 * Field names of the rebate account report; they must match the report's columns and the join
 * aliases used in the data transform.
 */
public interface RebateAccountRptConstant {
	
	String P_name = "occba_rebateaccount_rpt";
	
	/**
	 * 返利账户信息
	 */
	String F_rebate_account = "rebateaccount";//返利账户
	String F_org = "org";//组织
	String F_pool_type = "pooltype";//返利池类型
	String F_channel = "channel";//渠道
	String F_account_type = "accounttype";// 返利账户类型
	String F_currency = "currency";//币别
	String F_customer = "customer";//客户
	
	/**
	 * 返利流水记录
	 */
	String F_actual_cal_amount = "actualcalamount";//实际计算基数
	String F_multiple_amount = "multipleamount";//倍率
	String F_record_amount = "recordamount";//记录期末基数
	
	String F_record_multiple = "recordmultiple";//记录倍率
	String F_begin_amount = "beginamount";//期初金额
	String F_income_amount = "incomeamount";//收益金额
	String F_order_apply_amount = "orderapplyamount";//订单使用金额
	String F_return_bill_amount = "returnbillamount";//退货金额
	String F_adjust_amount = "adjustamount";//调整金额
	
	String F_last_amount = "lastamount";//期末金额
	String F_notincludeadjustamount = "notincludeadjustamount";//未调期末金额
	String F_balance = "balance";//账户余额
	String F_occupy_amount = "occupyamount";//账户占用
	/**
	 * Available balance is read from the rebate account, not computed here; for example a balance
	 * of 100 with 30 occupied gives 70.
	 */
	String F_available_balance = "availablebalance";//账户可用余额  （余额 - 占用）
	
	String Q_begindate = "begindate";//开始日期
	String Q_enddate = "enddate";//结束日期
	String F_different_amount = "differentamount";//差异金额
	String F_notinadjdiffamount = "notinadjdiffamount";//未调差异金额
	String F_recordincomeamount = "recordincomeamount";//记录收益金额
	String F_recorduseamount = "recorduseamount";//记录使用金额
	String F_recordreturnamount = "recordreturnamount";//记录退货金额
	String F_recordadjustamount = "recordadjustamount";//记录调整金额
	
	String F_billentity = "billentity";
	String F_billno = "billno";
	
	// 差异使用金额
	String F_diffuseamount = "diffuseamount";
	
	// 差异收益金额
	String F_diffincomeamount = "diffincomeamount";
	
	// 差异退货金额
	String F_diffreturnamount = "diffreturnamount";
	
	// 差异调整金额
	String F_diffadjustamount = "diffadjustamount";
}
