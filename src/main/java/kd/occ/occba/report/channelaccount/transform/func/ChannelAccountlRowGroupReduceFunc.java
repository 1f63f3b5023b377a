/*
 * Reduces one account group, keyed by the four grouping columns, and makes sure the group has an
 * opening-balance row. The group's rows are wrapped in a temporary DataSet so they can be read by
 * name. Each row is emitted unchanged. If no row in the group carries remark
 * "occba_channelbalance", one synthetic opening row is added after the group's rows. That row
 * copies the group keys, clears the bill fields and sets every decimal column to zero.
 */
package kd.occ.occba.report.channelaccount.transform.func;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.RowXIterator;
import kd.bplat.scmc.report.util.TransformUtil;

public class ChannelAccountlRowGroupReduceFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 100_000_000_008_189L;


    private RowMeta rowMeta;

    /**
     * Positions of all columns in rowMeta, used to fill the synthetic row.
     */
    private Map<String, Integer> indexs;

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public ChannelAccountlRowGroupReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.indexs = buildIndexs();
    }

    private Map<String, Integer> buildIndexs() {
        List<String> columns = Arrays.asList(this.rowMeta.getFieldNames());
        return TransformUtil.buildIndexs(this.rowMeta, columns);
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector cl) {

        // The DataSet only exists for this group and is closed in the finally block, even if
        // collect throws.
        DataSet dataSet = Algo.create("ChannelAccountlRowGroupReduceFunc")
                .createDataSet(new RowXIterator(it), rowMeta);

        try {
            boolean isInit = false;
            RowMeta rowsMeta = dataSet.getRowMeta();
            int fieldCount = rowsMeta.getFieldCount();
            RowX initData = null;
            for (Row rowData : dataSet) {
                RowX data = new RowX(RowUtil.toArray(rowData));
                String remark = rowData.getString("remark");
                // Once an opening row has been seen, the flag stays true for the rest of the
                // group.
                isInit = isInit ? isInit : "occba_channelbalance".equals(remark);
                // 没有期初数据也没有生成期初数据时
                if (!isInit && initData == null) {
                    initData = new RowX(fieldCount);
                    // 拷贝 组织 核算渠道 二级客户 币别
                    initData.set(this.indexs.get("settleorgid"), rowData.getLong("settleorgid"));
                    initData.set(this.indexs.get("balancechannelid"), rowData.getLong("balancechannelid"));
                    initData.set(this.indexs.get("balancecustomerid"), rowData.getLong("balancecustomerid"));
                    initData.set(this.indexs.get("currencyid"), rowData.getLong("currencyid"));
                    // 业务字段为期初数据
                    initData.set(this.indexs.get("remark"), "occba_channelbalance");
                    // 单据信息置空
                    initData.set(this.indexs.get("bizdate"), null);
                    initData.set(this.indexs.get("srcbillentity"), null);
                    initData.set(this.indexs.get("srcbilltype"), null);
                    initData.set(this.indexs.get("srcbillno"), null);
                    // The bill id is set to 0 rather than null, while the other bill fields are
                    // cleared to null.
                    initData.set(this.indexs.get("srcbillid"), 0L);
                    // 金额置 0
                    initData.set(this.indexs.get("payableamount"), BigDecimal.ZERO);
                    initData.set(this.indexs.get("paymentamount"), BigDecimal.ZERO);
                    initData.set(this.indexs.get("balanceamount"), BigDecimal.ZERO);
                    initData.set(this.indexs.get("initbalanceamount"), BigDecimal.ZERO);
                    initData.set(this.indexs.get("ajustamount"), BigDecimal.ZERO);
                    // 其它为 0
                    for (Map.Entry<String, Integer> mapEntry : this.indexs.entrySet()) {
                        int index = rowsMeta.getFieldIndex(mapEntry.getKey());
                        if (DataType.BigDecimalType.equals(rowsMeta.getFieldDataType(index))) {
                            initData.set(index, BigDecimal.ZERO);
                        }
                    }
                }
                // 设置行数据
                cl.collect(data);
            }

            // This check drops the candidate when an opening row appeared later in the group,
            // after the candidate was built; a group with a real opening row never gets a
            // synthetic one.
            if (!isInit && initData != null) {
                cl.collect(initData);
            }

        } finally {
            dataSet.close();
        }

    }
}
