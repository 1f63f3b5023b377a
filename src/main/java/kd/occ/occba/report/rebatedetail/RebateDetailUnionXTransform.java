/*
 * Maps each row of the unioned dataset through CalculateDetailMapFunc, which is built from that
 * dataset's row metadata.
 */
package kd.occ.occba.report.rebatedetail;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 
 * 明细转换处理
 *
 */
public class RebateDetailUnionXTransform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		return srcData.map(new CalculateDetailMapFunc(srcData.getRowMeta()));
	}
}
