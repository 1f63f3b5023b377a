/*
 * Stand-in for the host platform: what a form is opened with.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;
	private final OpenStyle openStyle = new OpenStyle();
	private boolean hasRight;
	private final Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}
}
