/*
 * Holds the string keys of the rebate account detail report's filter fields as public constants,
 * so code that reads filter values can refer to them by name. The class has no state and no
 * methods. Some keys are plain field names, and others carry a search_ prefix. The keys are used
 * exactly as written when looking values up.
 */
package kd.occ.occba.report.rebatedetail;

/**
* 返利账户明细表 过滤条件定义
*/
public class RebateDetailFilter {

    public static final String REBATE_ACCOUNT = "rebateaccount";
    /**
     * 销售组织
     */
    public static final String ORG = "org";

    /**
     * 销售渠道
     */
    public static final String CHANNEL = "channel";

    /**
     * 客户
     */
    public static final String CUSTOMER = "customer";

    /**
     * 账户类型
     */
    public static final String ACCOUNT_TYPE = "accounttype";

    /**
     * 返利资金池
     */
    public static final String POOL_TYPE = "pooltype";

    public static final String BALANCE = "balance";

    /**
     * 币别
     */
    public static final String CURRENCY = "search_currency";

    /**
     * 实际余额
     */
    public static final String ACTUAL_AMOUNT = "actualamount";

    /**
     * 差异金额
     */
    public static final String DIFFERENT_AMOUNT = "search_differentamount";

    /**
     * 查询结果
     */
    public static final String RESULT = "search_result";

    /**
     * 起始日期
     */
    public static final String BEGIN_DATE = "begindate";

    /**
     * 截止日期
     */
    public static final String END_DATE = "enddate";

    /**
     * 期初金额
     */
    public static final String BEGIN_AMOUNT = "search_beginamount";
}
