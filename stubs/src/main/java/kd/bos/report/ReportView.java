/*
 * Stand-in for the host platform: opens a report form by id and plays the user's actions on it,
 * one call each, firing the plug-in's events as the platform does. What the form asks the host to
 * show (forms, notifications, operation results) is recorded here for the example and the tests.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class ReportView implements IReportView {

	private static final String REPORT_LIST = "reportlistap";
	private static final String TOOLBAR = "toolbarap";

	private final String formId;
	private final FormSettings settings;
	private final FormShowParameter formShowParameter;
	private final AbstractReportFormPlugin plugin;
	private final FormModel model;
	private final Map<String, Control> controls = new HashMap<>();
	private final PageCache pageCache = new PageCache();
	private final Set<String> itemClickToolbars = new HashSet<>();
	private final List<QFilter> headFilters = new ArrayList<>();
	private ReportQueryParam queryParam;
	private List<AbstractReportColumn> columns = new ArrayList<>();
	private List<SortAndFilterEvent> sortAndFilters = new ArrayList<>();
	private List<CellStyleRule> cellStyleRules = new ArrayList<>();

	private final List<String> tips = new ArrayList<>();
	private final List<String> successes = new ArrayList<>();
	private final List<String> updatedViews = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<OperationResult> operationResults = new ArrayList<>();

	private ReportView(String formId, FormSettings settings, FormShowParameter formShowParameter) throws ReflectiveOperationException {
		this.formId = formId;
		this.settings = settings;
		this.formShowParameter = formShowParameter;
		this.plugin = (AbstractReportFormPlugin) Class.forName(settings.plugin).getDeclaredConstructor().newInstance();
		this.model = new FormModel(formId, settings, plugin::propertyChanged);
		for (FormSettings.Field field : settings.fields) {
			controls.put(field.key, field.type.endsWith("basedata") ? new BasedataEdit(field.key) : new Control(field.key));
		}
		List<Map<String, Object>> filterColumns = new ArrayList<>();
		for (FormSettings.Column column : settings.columns) {
			Map<String, Object> filterColumn = new HashMap<>();
			filterColumn.put("fieldName", column.key);
			filterColumns.add(filterColumn);
		}
		controls.put("commonfs", new FilterGrid("commonfs", filterColumns));
		controls.put(REPORT_LIST, new ReportList(REPORT_LIST, this::search));
		controls.put(TOOLBAR, new Control(TOOLBAR));
		plugin.setView(this);
	}

	/** Opens a report form with the given custom params: registerListener, then afterCreateNewData. */
	public static ReportView open(String formId, Map<String, Object> customParams) {
		FormShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(formId);
		parameter.setCustomParams(customParams == null ? new HashMap<>() : customParams);
		try {
			ReportView view = new ReportView(formId, FormSettings.load(formId), parameter);
			// Only these two plug-in events fire on opening here, while the platform's form
			// opening also raises others, such as preOpenForm and afterBindData.
			view.plugin.registerListener(new EventObject(view));
			view.plugin.afterCreateNewData(new EventObject(view));
			return view;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- what a user does ----

	/** Sets a field, as a value chosen in it. */
	public void setValue(String key, Object value) {
		model.setValue(key, value);
	}

	/** Types a value into a field: beforeFieldPostBack first, which may cancel it. Gives whether it was taken. */
	public boolean postBack(String key, Object value) {
		BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), value);
		plugin.beforeFieldPostBack(e);
		if (!e.isCancel()) {
			model.setValue(key, value);
		}
		return !e.isCancel();
	}

	/** Opens a field's base data picker: the picker's list parameter with its filters, or null when cancelled. */
	public ListShowParameter f7(String key) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(settings.field(key).entity);
		BasedataEdit edit = getControl(key);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, () -> key, parameter);
		edit.fireBeforeF7Select(e);
		return e.isCancel() ? null : parameter;
	}

	/** Filters a column of the report grid by its header; taken by the next search. */
	public void filterColumn(QFilter filter) {
		headFilters.add(filter);
	}

	/** Searches: verifyQuery, beforeQuery, the query, then the column and row events. Gives whether it ran. */
	public boolean search() {
		Map<String, Object> values = new LinkedHashMap<>();
		settings.fields.forEach(f -> values.put(f.key, model.getValue(f.key)));
		queryParam = new ReportQueryParam(new FilterInfo(values, new ArrayList<>(headFilters)));
		if (!plugin.verifyQuery(queryParam)) {
			return false;
		}
		plugin.beforeQuery(queryParam);
		DataSet result;
		AbstractReportQuery query;
		try {
			query = settings.query == null ? new AbstractReportQuery() {
			} : (AbstractReportQuery) Class.forName(settings.query).getDeclaredConstructor().newInstance();
			result = query.query(queryParam, settings);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		columns = query.getColumns();
		plugin.afterCreateColumn(new CreateColumnEvent(columns));
		sortAndFilters = new ArrayList<>();
		for (AbstractReportColumn column : columns) {
			sortAndFilters.add(new SortAndFilterEvent(((ReportColumn) column).getFieldKey()));
		}
		plugin.setSortAndFilter(sortAndFilters);
		cellStyleRules = new ArrayList<>();
		plugin.setCellStyleRules(cellStyleRules);

		DynamicObjectType rowType = new DynamicObjectType(formId);
		for (String field : result.getRowMeta().getFieldNames()) {
			FormSettings.Column column = settings.column(field);
			rowType.addProperty(field, column != null && "basedata".equals(column.type) ? column.entity : null);
		}
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Row row : result) {
			DynamicObject rowData = new DynamicObject(rowType);
			Object[] rowValues = RowUtil.toArray(row);
			for (int i = 0; i < rowValues.length; i++) {
				rowData.set(rowType.getProperties().get(i), rowValues[i]);
			}
			rows.add(rowData);
		}
		ReportList reportList = getControl(REPORT_LIST);
		reportList.setRows(rows);
		reportList.getEntryState().setSelectedRows(null);
		plugin.processRowData(REPORT_LIST, rows, queryParam);
		return true;
	}

	public void selectRows(int... rowIndexes) {
		((ReportList) getControl(REPORT_LIST)).getEntryState().setSelectedRows(rowIndexes);
	}

	public void clickHyperLink(String fieldName, int rowIndex) {
		((ReportList) getControl(REPORT_LIST)).fireHyperLinkClick(fieldName, rowIndex);
	}

	/** Clicks an item of the form's toolbar. */
	public void clickItem(String itemKey) {
		if (itemClickToolbars.contains(TOOLBAR)) {
			plugin.itemClick(new ItemClickEvent(getControl(TOOLBAR), itemKey));
		}
	}

	/** Runs an operation: beforeDoOperation; "refresh" then searches again. */
	@Override
	public void invokeOperation(String operateKey) {
		// The platform's BeforeDoOperationEventArgs can be cancelled, which stops the operation;
		// this stub's event has no cancel, so a plug-in cannot stop a refresh from searching
		// again.
		plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new AbstractOperate(operateKey)));
		if ("refresh".equals(operateKey)) {
			search();
		}
	}

	// ---- what the form asks of the host ----

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public FormModel getModel() {
		return model;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	@Override
	public PageCache getPageCache() {
		return pageCache;
	}

	@Override
	public void showTipNotification(String message) {
		tips.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		successes.add(message);
	}

	@Override
	public void showOperationResult(OperationResult result) {
		operationResults.add(result);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void updateView(String key) {
		// Only the key is recorded here; the platform's updateView sends the control's current
		// state to the client so the page shows it.
		updatedViews.add(key);
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void addItemClickListeners(String... toolbarKeys) {
		itemClickToolbars.addAll(List.of(toolbarKeys));
	}

	// ---- what was shown, for the example and the tests ----

	public DynamicObjectCollection getRows() {
		return ((ReportList) getControl(REPORT_LIST)).getRows();
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}

	public List<SortAndFilterEvent> getSortAndFilters() {
		return sortAndFilters;
	}

	public List<CellStyleRule> getCellStyleRules() {
		return cellStyleRules;
	}

	public List<String> getTips() {
		return tips;
	}

	public List<String> getSuccesses() {
		return successes;
	}

	public List<String> getUpdatedViews() {
		return updatedViews;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<OperationResult> getOperationResults() {
		return operationResults;
	}
}
