/*
 * Runs after the source blocks are unioned. It first remaps columns with
 * BusinessAccountColumnMapFunc, then groups rows by the five account key columns and lets
 * BusinessAccountlRowGroupReduceFunc reduce each group.
 */
package kd.occ.occba.report.businessaccount.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.occ.occba.report.businessaccount.transform.func.BusinessAccountColumnMapFunc;
import kd.occ.occba.report.businessaccount.transform.func.BusinessAccountlRowGroupReduceFunc;

public class BusinessAccountAfterUnionTransform implements IDataXTransform {
	/**
	 * These are the same five columns that the handle registers as sum key columns.
	 */
	private static final String[] GROUPBYSTRS = new String[] { "settleorgid", "balancechannelid","balancecustomerid", "accountypeid", "currencyid" };

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 字段映射
		srcData = srcData.map(new BusinessAccountColumnMapFunc(srcData.getRowMeta()));

		// 根据特定分组字段，进行汇总
		srcData = srcData.groupBy(GROUPBYSTRS)
				.reduceGroup(new BusinessAccountlRowGroupReduceFunc(srcData.getRowMeta()));

		return srcData;
	}
}
