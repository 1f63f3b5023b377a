/*
 * Stand-in for the host platform: the grid of a report, with its rows, selection and hyperlinks.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends AbstractGrid {

	private final List<HyperLinkClickListener> listeners = new ArrayList<>();
	private final GridState entryState = new GridState();
	private final Runnable refresher;
	private DynamicObjectCollection rows = new DynamicObjectCollection();

	public ReportList(String key, Runnable refresher) {
		super(key);
		this.refresher = refresher;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		listeners.add(listener);
	}

	public IReportListModel getReportModel() {
		return rowIndex -> rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	public GridState getEntryState() {
		return entryState;
	}

	/**
	 * focusRow is ignored in this stub, which only stores the selection; the platform's selectRows
	 * also moves the grid's focus to that row.
	 */
	public void selectRows(int[] rowIndexes, int focusRow) {
		entryState.setSelectedRows(rowIndexes);
	}

	/** Loads the report's rows again. */
	public void refresh() {
		refresher.run();
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}

	public void setRows(DynamicObjectCollection rows) {
		this.rows = rows;
	}

	public void fireHyperLinkClick(String fieldName, int rowIndex) {
		HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
		listeners.forEach(l -> l.hyperLinkClick(e));
	}
}
