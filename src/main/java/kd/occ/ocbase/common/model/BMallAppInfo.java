package kd.occ.ocbase.common.model;

import kd.bos.form.ShowType;

/**
 * B2B 商城应用信息
 */
public class BMallAppInfo {

	/**
	 * How a page of the mall app is shown: the mall opens its pages as the caller asks.
	 */
	public static ShowType getShowType(ShowType showType) {
		// Returns the requested show type unchanged, null included.
		return showType;
	}
}
