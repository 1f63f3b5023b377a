/*
 * Applies the amount change coefficient to detail rows per row: sale-order rows get useamount
 * multiplied by changeamtmultiple, and money-income rows get incomeamount multiplied by it. Rows
 * of any other bill type pass through unchanged. The output keeps the input row meta, so column
 * positions are looked up by name in that meta for each row.
 */
package kd.occ.occba.report.rebatedetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;

/**
 * 计算明细对应的金额，销售订单使用金额及收款单收入金额按照金额变更系数换算
 */
public class CalculateDetailMapFunc extends MapFunction {

    private static final long serialVersionUID = -5012453079953590729L;

    /**
     * The same meta serves as input and result meta, so map must only change values in place and
     * never add or remove columns.
     */
    private RowMeta rowMeta;//所有参与运算的字段即rowMeta

    public CalculateDetailMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        //查询所需字段
        List<String> columns = new ArrayList<>(2);
        columns.add("changeamtmultiple");
        columns.add("billentity");
        columns.add("useamount");
        columns.add("incomeamount");
        //构建rowX中 指定索引\  column映射
        Map<String, Integer> indexMap = TransformUtil.buildIndexs(rowMeta, columns);
        //获取源单类型
        String billEntity = rowX.getString(indexMap.get("billentity"));
        //使用金额
        BigDecimal useAmount = rowX.getBigDecimal(indexMap.get("useamount"));
        //金额变更系数
        BigDecimal multipleAmount = rowX.getBigDecimal(indexMap.get("changeamtmultiple"));
        //当源单是销售订单，需要根据使用领用金额*订单变化系数得到结算币种金额
        if("ocbsoc_saleorder".equalsIgnoreCase(billEntity)){
            // The bill type match ignores case; for example, useamount 100 with changeamtmultiple
            // 0.5 becomes 50.
            rowX.set(indexMap.get("useamount"), useAmount.multiply(multipleAmount));
        }
        //当源单是收款单，需要根据收入金额*订单变化系数得到结算币种金额
        if("occba_moneyincome".equalsIgnoreCase(billEntity)){
            BigDecimal incomeAmount = rowX.getBigDecimal(indexMap.get("incomeamount"));
            // incomeamount is read only on this branch, so other bill types never touch it.
            rowX.set(indexMap.get("incomeamount"), incomeAmount.multiply(multipleAmount));
        }
        return rowX;
    }
}
