/*
 * Stand-in for the host platform: the view of an open report form, as its plug-in sees it.
 */
package kd.bos.report;

import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public interface IReportView {

	<T extends Control> T getControl(String key);

	FormModel getModel();

	FormShowParameter getFormShowParameter();

	PageCache getPageCache();

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showOperationResult(OperationResult result);

	void showForm(FormShowParameter parameter);

	void updateView(String key);

	void invokeOperation(String operateKey);
}
