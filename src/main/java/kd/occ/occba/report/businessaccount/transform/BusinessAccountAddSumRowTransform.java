/*
 * After sum rows are added, keeps only the rows that LineTypeFilterFunc accepts, judged by their
 * linetype value; data with no linetype column is returned unchanged.
 */
package kd.occ.occba.report.businessaccount.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.occ.occba.report.businessaccount.transform.func.LineTypeFilterFunc;

/**
 * 业务账户报表，加合计行后按行类型过滤
 */
public class BusinessAccountAddSumRowTransform implements IDataXTransform {
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		RowMeta rowMeta = srcData.getRowMeta();
		int typeIdx = rowMeta.getFieldIndex("linetype", false);
		// A false second argument means a missing field gives a negative index instead of an
		// error.
		if (typeIdx < 0) {
			return srcData;
		}
		return srcData.filter(new LineTypeFilterFunc(typeIdx));
	}

}
