/*
 * Stand-in for the host platform's report framework: the context of one report run, with the
 * query's custom params, the fixed filters and the key and amount column sets.
 */
package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class ReportDataCtx {

	private final Map<String, Object> params;
	private List<QFilter> fixedFs;
	private Set<String> showKeyCols;
	private final Set<String> sumKeyCols;
	private final Set<String> showQtyCols;
	private Set<String> sumKeyCols4Count;
	private Set<String> sumQtyCols4Count;

	public ReportDataCtx(Map<String, Object> params, Set<String> showKeyCols, Set<String> sumKeyCols, Set<String> showQtyCols) {
		this.params = params;
		this.showKeyCols = showKeyCols;
		this.sumKeyCols = sumKeyCols;
		this.showQtyCols = showQtyCols;
	}

	@SuppressWarnings("unchecked")
	public <T> T getParam(String key) {
		return (T) params.get(key);
	}

	public List<QFilter> getFixedFs() {
		return fixedFs;
	}

	public void setFixedFs(List<QFilter> fixedFs) {
		this.fixedFs = fixedFs;
	}

	/** The columns whose equal values make one report row. */
	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public void setShowKeyCols(Set<String> showKeyCols) {
		this.showKeyCols = showKeyCols;
	}

	/** The columns of the subtotal groups. */
	public Set<String> getSumKeyCols() {
		return sumKeyCols;
	}

	/** The amount columns, summed in each row and subtotal. */
	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	/** The subtotal group columns, when set apart from the sum key columns. */
	public Set<String> getSumKeyCols4Count() {
		return sumKeyCols4Count == null ? sumKeyCols : sumKeyCols4Count;
	}

	public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
		this.sumKeyCols4Count = sumKeyCols4Count;
	}

	/** The columns summed in subtotal rows, when set apart from the amount columns. */
	public Set<String> getSumQtyCols4Count() {
		return sumQtyCols4Count == null ? showQtyCols : sumQtyCols4Count;
	}

	public void setSumQtyCols4Count(Set<String> sumQtyCols4Count) {
		this.sumQtyCols4Count = sumQtyCols4Count;
	}
}
