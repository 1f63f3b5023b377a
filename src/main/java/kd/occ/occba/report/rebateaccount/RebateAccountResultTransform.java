/*
 * Adds four difference columns to the report dataset, each being a computed amount minus its
 * recorded counterpart, for adjustment, income, return and order use.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class RebateAccountResultTransform implements IDataTransform {
	
	/**
	 * Neither argument is kept, so the result depends only on the incoming data.
	 */
	public RebateAccountResultTransform(ReportDataCtx ctx, List<RebateAccountParamVo> paramList) {
		
	}
	
	/**
	 * Each expression is text such as "adjustamount-recordadjustamount" evaluated per row and
	 * written over that field, e.g. 120 adjusted against 100 recorded gives 20.
	 */
	@Override
	public DataSet doTransform(DataSet srcData) {
		
		// 差异调整金额 = 调整金额-记录调整金额
		srcData = srcData.updateField(RebateAccountRptConstant.F_diffadjustamount, String.join("-", 
				RebateAccountRptConstant.F_adjust_amount,
				RebateAccountRptConstant.F_recordadjustamount
				));
		
		// 差异收益金额 = 收益金额-记录收益金额
		srcData = srcData.updateField(RebateAccountRptConstant.F_diffincomeamount, String.join("-", 
				RebateAccountRptConstant.F_income_amount,
				RebateAccountRptConstant.F_recordincomeamount
				));
		
		// 差异退货金额  = 退货金额-记录退货金额
		srcData = srcData.updateField(RebateAccountRptConstant.F_diffreturnamount, String.join("-", 
				RebateAccountRptConstant.F_return_bill_amount,
				RebateAccountRptConstant.F_recordreturnamount
				));
		
		// 差异使用金额 = 订单使用金额-记录使用金额
		srcData = srcData.updateField(RebateAccountRptConstant.F_diffuseamount, String.join("-", 
				RebateAccountRptConstant.F_order_apply_amount,
				RebateAccountRptConstant.F_recorduseamount
				));
		
		// Only the four difference fields are replaced; other columns and row order pass through.
		return srcData;
	}
	
}
