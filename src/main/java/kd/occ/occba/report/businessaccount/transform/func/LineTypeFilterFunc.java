/*
 * Drops rows whose value at the given column position is the string "0" and keeps all others,
 * including rows where that value is null.
 */
package kd.occ.occba.report.businessaccount.transform.func;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 过滤掉期初行(行类型为 "0")
 */
public class LineTypeFilterFunc extends FilterFunction {

	private static final long serialVersionUID = 6635202030196375611L;
	private int lineTypeIdx = 0;

	public LineTypeFilterFunc(int lineTypeIdx) {
		super();
		this.lineTypeIdx = lineTypeIdx;
	}

	@Override
	public boolean test(RowX row) {
		return !"0".equals(row.getString(lineTypeIdx));
	}

}
