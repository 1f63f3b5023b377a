/*
 * Stand-in for the host platform: the base of a report form plug-in. The host calls its events;
 * each does nothing unless the plug-in overrides it.
 */
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin {

	private ReportView view;

	/** Called by the host when it opens the form. */
	public void setView(ReportView view) {
		this.view = view;
	}

	public IReportView getView() {
		return view;
	}

	public FormModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public PageCache getPageCache() {
		return view.getPageCache();
	}

	public ReportQueryParam getQueryParam() {
		return view.getQueryParam();
	}

	public void addItemClickListeners(String... toolbarKeys) {
		view.addItemClickListeners(toolbarKeys);
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterCreateColumn(CreateColumnEvent event) {
	}

	public void setSortAndFilter(List<SortAndFilterEvent> list) {
	}

	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}
}
