/*
 * Sorts the distributed report data by the context's visible key columns, which are read once at
 * construction.
 */
package kd.occ.occba.report.rebateaccount;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

// 按报表显示的关键列排序
public class RebateAccountDataXTransform implements IDataXTransform {
	
	private Set<String> orderByCollist;
	
	public RebateAccountDataXTransform(ReportDataCtx ctx) {
		orderByCollist = ctx.getShowKeyCols();
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		
		// Column order follows the set's iteration order.
		return srcData.orderBy(orderByCollist.toArray(new String[orderByCollist.size()]));
	}
	
}
