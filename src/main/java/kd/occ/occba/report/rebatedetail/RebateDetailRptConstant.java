/*
 * Defines the field keys of the rebate detail report as interface constants and gives isNumber,
 * which tells numeric columns from others by name. RebateDetailRptDataTransform uses these names
 * to build its difference formula. When it builds the opening-balance row, isNumber decides
 * whether a column gets 0 or null.
 */
package kd.occ.occba.report.rebatedetail;

public interface RebateDetailRptConstant {

    /**
     * 报表标识
     */
    public String P_name = "occba_rebaterecord_rpt";
    /**
     * Fields of an interface are implicitly public, static and final, so every F_ entry is a
     * shared string constant, not per-instance state.
     */
    public String F_billentity = "billentity";
    public String F_billno = "billno";
    public String F_billdate = "billdate";
    public String F_billstatus = "billstatus";
    public String F_currency = "currency";//币种
    public String F_changeamount = "changeamount";//本次变动额
    public String F_updateamount = "updateamount";//返利变更金额
    public String F_differentamount = "differentamount";//差异额
    public String F_result = "result";//查询结果
    public String F_changeamtmultiple = "changeamtmultiple";//金额变更系数
    //收款单的收入金额
    public String F_incomeamount = "incomeamount";
    //销售单的使用金额
    public String F_useamount = "useamount";
    public String F_returnamount = "returnamount";
    public String F_adjustamount = "adjustamount";
    //期初发生额
    public String F_beginamount = "beginamount";
    //占用金额
    public String F_saleoderamount = "saleoderamount";

    /**
     * Returns true, ignoring case, for the currency column and the amount columns listed; every
     * other name, such as billno or billdate, returns false, and so does null because
     * equalsIgnoreCase returns false for a null argument.
     */
    public static boolean isNumber(String columnName) {
        return RebateDetailRptConstant.F_currency.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_changeamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_updateamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_differentamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_changeamtmultiple.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_incomeamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_useamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_returnamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_adjustamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_beginamount.equalsIgnoreCase(columnName)
                || RebateDetailRptConstant.F_saleoderamount.equalsIgnoreCase(columnName);
    }
}
