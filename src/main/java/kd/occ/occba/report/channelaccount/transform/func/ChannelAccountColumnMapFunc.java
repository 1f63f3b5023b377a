/*
 * Adjusts each report row in place without changing its columns. It negates the received amount
 * when its amount type is "1" and sets the balance amount. For opening rows, marked by remark
 * "occba_channelbalance", the balance is the opening balance; for other rows it is payable minus
 * received minus adjusted. It also fills a missing accounting channel from the customer-to-channel
 * map in the report parameter. Column positions are resolved once, in the constructor.
 */
package kd.occ.occba.report.channelaccount.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.occba.report.channelaccount.ChannelAccountRptParam;

/**
 * desc:补充金额
 */
public class ChannelAccountColumnMapFunc extends MapFunction {

    private static final long serialVersionUID = 100000009999L;

    private RowMeta rowMeta;

    /**
     * Maps each column name the map reads or writes to its position in rowMeta.
     */
    private Map<String, Integer> indexs;

    private ChannelAccountRptParam reportParam;


    public ChannelAccountColumnMapFunc(RowMeta rowMeta, ChannelAccountRptParam reportParam) {
        this.rowMeta = rowMeta;
        // rowMeta must be assigned before buildIndexs runs, because the positions are looked up
        // from it.
        this.indexs = buildIndexs();
        this.reportParam = reportParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output keeps the input columns, so every column named in buildIndexs must already
        // exist upstream.
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        // 取出相关值
        // 应收金额
        BigDecimal payableAmount = rowX.getBigDecimal(indexs.get("payableamount"));
        // 已收金额
        int paymentAmountIndex = indexs.get("paymentamount");
        BigDecimal paymentAmount = rowX.getBigDecimal(paymentAmountIndex);
        // 收款单金额类型
        String paymentAmountType = rowX.getString(indexs.get("paymentamounttype"));
        // 金额类型为 1 时取反
        if ("1".equals(paymentAmountType)) {
            // For example, a received amount of 50 with type "1" becomes -50 and is written back,
            // so later steps also see the negated value.
            paymentAmount = paymentAmount.negate();
            rowX.set(paymentAmountIndex, paymentAmount);
        }

        // 业务字段
        String remark = rowX.getString(indexs.get("remark"));
        // 判断是否是 初始化数据
        boolean isInit = "occba_channelbalance".equals(remark);
        // 期初结余
        BigDecimal initBalanceAmount = rowX.getBigDecimal(indexs.get("initbalanceamount"));
        // 核销金额
        BigDecimal ajustAmount = rowX.getBigDecimal(indexs.get("ajustamount"));

        // 计算结余金额
        BigDecimal amount = isInit ? initBalanceAmount : payableAmount.subtract(paymentAmount).subtract(ajustAmount);
        // 结余金额
        rowX.set(indexs.get("balanceamount"), amount);

        // 没有核算渠道时，根据二级客户设置核算渠道
        Long balanceChannelId = rowX.getLong(indexs.get("balancechannelid"));
        // A channel id of 0 counts as missing.
        if (Convert.toLong(balanceChannelId) == 0L) {
            // If the customer is not in the map, Map.get returns null and null is written as the
            // channel.
            rowX.set(indexs.get("balancechannelid"), reportParam.getSettleCustomerIdMap()
                    .get(rowX.getLong(indexs.get("balancecustomerid"))));
        }

        return rowX;
    }

    private Map<String, Integer> buildIndexs() {

        // 有值的字段
        List<String> columns = new ArrayList<>(5);
        //核算渠道
        columns.add("balancechannelid");
        //二级客户
        columns.add("balancecustomerid");
        //应收金额
        columns.add("payableamount");
        //已收金额
        columns.add("paymentamount");
        //收款单金额类型
        columns.add("paymentamounttype");
        //结余金额
        columns.add("balanceamount");
        //期初结余
        columns.add("initbalanceamount");
        //核销金额
        columns.add("ajustamount");
        //业务字段
        columns.add("remark");

        return TransformUtil.buildIndexs(rowMeta, columns);
    }

}
