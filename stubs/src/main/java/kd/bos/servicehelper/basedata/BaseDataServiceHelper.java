/*
 * Stand-in for the host platform: base data control. A base data record is visible to the
 * organisation that created it.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		return new QFilter("createorg", "=", orgId);
	}
}
