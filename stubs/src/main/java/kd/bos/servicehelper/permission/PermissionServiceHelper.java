/*
 * Stand-in for the host platform's permission service: the signed-in user may use the
 * organisations set on the RequestContext, whatever the application, form or permission item.
 */
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
			String permItemId, boolean includeSub) {
		return new HasPermOrgResult(userId == RequestContext.getUserId() ? RequestContext.getPermOrgIds() : new java.util.ArrayList<>());
	}
}
