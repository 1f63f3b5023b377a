/*
 * Scales the order-use amount and the income amount of each report row by that row's multiplier,
 * as a per-row map step over a distributed dataset. The row layout given to the constructor is
 * used to find column positions and is also returned unchanged as the output layout, so the row
 * shape never changes.
 */
package kd.occ.occba.report.rebateaccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;

public class CalculateAmountMapFunc extends MapFunction{

	private static final long serialVersionUID = -1397702579414646173L;

	private RowMeta rowMeta;
	
	public CalculateAmountMapFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
	@Override
	public RowX map(RowX rowX) {
	
		List<String> columns = new ArrayList<String>(5);
		columns.add(RebateAccountRptConstant.F_multiple_amount);//倍率
		columns.add(RebateAccountRptConstant.F_record_multiple);//记录倍率
        columns.add(RebateAccountRptConstant.F_order_apply_amount);//订单使用金额
		columns.add(RebateAccountRptConstant.F_return_bill_amount);//退货金额
		columns.add(RebateAccountRptConstant.F_adjust_amount);//调整金额
		columns.add(RebateAccountRptConstant.F_income_amount);//收益金额
		
		// Positions are looked up on every row from the stored layout; only the multiplier,
		// order-use and income columns are read below, the rest are listed but untouched.
		Map<String, Integer> indexMap = TransformUtil.buildIndexs(this.rowMeta, columns);
		
		// 倍率取页面倍率
		BigDecimal multipleAmount = rowX.getBigDecimal(indexMap.get(RebateAccountRptConstant.F_multiple_amount));
		
		// 订单使用金额 = 订单使用金额 * 倍率
		int orderBillIndex = indexMap.get(RebateAccountRptConstant.F_order_apply_amount);
		BigDecimal orderBillAmount = rowX.getBigDecimal(orderBillIndex);
        // The value is overwritten in place, e.g. order amount 100 with multiplier 1.5 becomes
        // 150.0; a null amount or multiplier makes multiply throw.
        rowX.set(orderBillIndex, orderBillAmount.multiply(multipleAmount));
		
		// 收益金额 = 收益金额 * 倍率
		int incomeIndex = indexMap.get(RebateAccountRptConstant.F_income_amount);
		BigDecimal incomeAmount = rowX.getBigDecimal(incomeIndex);
		rowX.set(incomeIndex, incomeAmount.multiply(multipleAmount));
		
		return rowX;
	}
}
