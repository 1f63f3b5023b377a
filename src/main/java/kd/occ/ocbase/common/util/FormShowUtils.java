package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class FormShowUtils {

	/**
	 * The parameter to open a form of the app in the given show type and status, with its custom
	 * params.
	 */
	public static FormShowParameter openNewForm(String appId, String formId, ShowType showType, OperationStatus status,
			Map<String, Object> params) {
		// Always a BillShowParameter, so callers may cast the result to read the pk and status.
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		parameter.setStatus(status);
		// The map is set as given, so null means no custom params.
		parameter.setCustomParams(params);
		return parameter;
	}
}
