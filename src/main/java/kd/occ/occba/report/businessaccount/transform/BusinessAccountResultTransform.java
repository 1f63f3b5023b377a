/*
 * Orders the final dataset: currencyid descending first, then every other sum key column
 * ascending, then linetype, bizdate, srcbilltype and srcbillno ascending.
 */
package kd.occ.occba.report.businessaccount.transform;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class BusinessAccountResultTransform implements IDataTransform {

	private Set<String> sumKeyCols;

	public BusinessAccountResultTransform(ReportDataCtx ctx) {
		// Keeps the context's own set rather than a copy, so the removal in doTransform changes
		// the set held by ctx.
		sumKeyCols = ctx.getSumKeyCols();
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		List<String> orderByFields = new LinkedList<String>();
		orderByFields.add("currencyid desc");
		// Removing currencyid keeps it from appearing twice in the sort list. For example, with
		// the handle's five keys the order becomes currencyid desc followed by the other four in
		// ascending order, in the set's iteration order.
		sumKeyCols.remove("currencyid");
		for (String key : sumKeyCols) {
			orderByFields.add(key + " asc");
		}
		orderByFields.add(String.join(" ", "linetype", "asc"));
		orderByFields.add(String.join(" ", "bizdate", "asc"));
		orderByFields.add(String.join(" ", "srcbilltype", "asc"));
		orderByFields.add(String.join(" ", "srcbillno", "asc"));
		return srcData.orderBy(orderByFields.toArray(new String[0]));
	}

}
