/*
 * Recomputes the receivableamount column of each row in place. Rows whose remark is "0" keep their
 * existing receivableamount as the opening balance. Every other row gets useamount minus
 * ajustamount, recordedamount and returnamount. Column positions are resolved once in the
 * constructor, and the same RowMeta is reported as the result layout because no column is added or
 * removed.
 */
package kd.occ.occba.report.businessaccount.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;

public class BusinessAccountColumnMapFunc extends MapFunction {

	private static final long serialVersionUID = 10000000999911L;

	private RowMeta rowMeta;
	/**
	 * Maps a column name to its position in rowMeta; map reads and writes only through these
	 * positions.
	 */
	private Map<String, Integer> indexs;

	public BusinessAccountColumnMapFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
        indexs = buildIndexs();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		BigDecimal useAmount = rowX.getBigDecimal(indexs.get("useamount"));
		BigDecimal ajustAmount = rowX.getBigDecimal(indexs.get("ajustamount"));
		BigDecimal recordedAmount = rowX.getBigDecimal(indexs.get("recordedamount"));
		BigDecimal returnAmount = rowX.getBigDecimal(indexs.get("returnamount"));
		String remark = rowX.getString(indexs.get("remark"));
		BigDecimal initBalanceAmount = rowX.getBigDecimal(indexs.get("receivableamount"));
		// For example, useamount 100, ajustamount 10, recordedamount 30 and returnamount 5 give
		// 55. On a non-opening row all four amounts must be non-null, since BigDecimal.subtract
		// throws on null.
		BigDecimal amount = "0".equals(remark) ? initBalanceAmount : useAmount.subtract(ajustAmount).subtract(recordedAmount).subtract(returnAmount);
		rowX.set(indexs.get("receivableamount"), amount);
		return rowX;
	}
	
    /**
     * Only the listed columns get positions, and the lookup against rowMeta is delegated to
     * TransformUtil.
     */
    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(5);
        columns.add("balancechannelid");
        columns.add("balancecustomerid");
        columns.add("useamount");
        columns.add("ajustamount");
        columns.add("recordedamount");
        columns.add("receivableamount");
        columns.add("returnamount");
        columns.add("remark");
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

}
