/*
 * Stand-in for the host platform: organisation services over bos_org.
 */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

	/** Whether the organisation has the function, e.g. "10" for sales. */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		return org != null && org.getString("orgfunctions") != null
				&& Arrays.asList(org.getString("orgfunctions").split(",")).contains(orgFunction);
	}

	/** The company the organisation belongs to, as id, number and name; empty when it has none. */
	public static Map<String, Object> getCompanyByOrg(long orgId, Boolean includeSelf, Boolean onlyCompany) {
		Map<String, Object> company = new HashMap<>();
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		DynamicObject companyOrg = org == null ? null : org.getDynamicObject("company");
		if (companyOrg != null) {
			company.put("id", companyOrg.getLong("id"));
			company.put("number", companyOrg.getString("number"));
			company.put("name", companyOrg.getString("name"));
		}
		return company;
	}
}
