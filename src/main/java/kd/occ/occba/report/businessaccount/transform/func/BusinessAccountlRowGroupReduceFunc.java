/*
 * Runs once per group and passes every row through unchanged, while watching for a row whose
 * remark is "0". From the first row met before any such row, it builds a candidate opening row.
 * The candidate copies the key ids from that row, sets remark to "0", sets the bill fields to null
 * or 0, and sets every BigDecimal column to zero. The candidate is emitted after the group only if
 * no row in the whole group had remark "0". An empty group emits nothing.
 */
package kd.occ.occba.report.businessaccount.transform.func;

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

/**
 * 分组中没有期初行(remark 为 "0")时, 补一条金额为零的期初行
 */
public class BusinessAccountlRowGroupReduceFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 10000000000889L;
	private RowMeta rowMeta;
    /**
     * Built from every field name of rowMeta, so any column can be looked up and the zeroing loop
     * below visits all of them.
     */
    private Map<String, Integer> indexs;

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public BusinessAccountlRowGroupReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        indexs = buildIndexs();
    }

    private Map<String, Integer> buildIndexs() {
        List<String> columns = Arrays.asList(rowMeta.getFieldNames());
        return TransformUtil.buildIndexs(rowMeta, columns);
    }
    
	@Override
	public void reduce(Iterable<RowX> it, Collector cl) {
		// A new Algo and DataSet is created for each group, and the finally block closes the
		// DataSet even when collecting fails.
		Algo algo = Algo.create("BusinessAccountlRowGroupReduceFunc");
		DataSet dataSet = algo.createDataSet(new RowXIterator(it), rowMeta);
		try {
			boolean isInit = false;
			RowMeta rowsMeta = dataSet.getRowMeta();
			int fieldCount = rowsMeta.getFieldCount();
			RowX initData = null;
			for (Row rowData : dataSet) {
				// Each incoming row is copied into a new RowX before it is collected, so the
				// emitted rows are independent of the DataSet's Row objects.
				RowX data = new RowX(RowUtil.toArray(rowData));
				String remark = rowData.getString("remark");
				// Once true, the flag stays true, so a later row with another remark cannot reset
				// it.
				isInit = isInit ? isInit : "0".equals(remark);
				// Only the first row seen before any opening row feeds the candidate. If the first
				// row is itself an opening row, no candidate is built.
				if (!isInit && initData == null) {
					initData = new RowX(fieldCount);
					initData.set(indexs.get("settleorgid"), rowData.getLong("settleorgid"));
					initData.set(indexs.get("balancechannelid"), rowData.getLong("balancechannelid"));
					initData.set(indexs.get("balancecustomerid"), rowData.getLong("balancecustomerid"));
					initData.set(indexs.get("accountypeid"), rowData.getLong("accountypeid"));
					initData.set(indexs.get("currencyid"), rowData.getLong("currencyid"));
					initData.set(indexs.get("remark"), "0");
					initData.set(indexs.get("bizdate"), null);
					initData.set(indexs.get("srcbillentity"), null);
					initData.set(indexs.get("srcbilltype"), null);
					initData.set(indexs.get("srcbillno"), null);
					initData.set(indexs.get("srcbillid"), 0l);
					initData.set(indexs.get("useamount"), BigDecimal.ZERO);
					initData.set(indexs.get("ajustamount"), BigDecimal.ZERO);
					initData.set(indexs.get("recordedamount"), BigDecimal.ZERO);
					initData.set(indexs.get("receivableamount"), BigDecimal.ZERO);
					initData.set(indexs.get("returnamount"), BigDecimal.ZERO);
					// Overwrites every BigDecimal-typed column with zero, which also covers amount
					// columns beyond the five set explicitly above.
					for (Map.Entry<String, Integer> mapEntry : indexs.entrySet()) {
						int index = rowsMeta.getFieldIndex(mapEntry.getKey());
						if (DataType.BigDecimalType.equals(rowsMeta.getFieldDataType(index))) {
							initData.set(index, BigDecimal.ZERO);
						}
					}
				}
				cl.collect(data);
			}
			// A candidate built early is dropped here if an opening row turned up later. For
			// example, rows with remarks "1" and "0" emit two rows, while rows with remarks "1"
			// and "2" emit three.
			if (!isInit && initData != null) {
				cl.collect(initData);
			}
		} finally {
			dataSet.close();
		}
	}

}
