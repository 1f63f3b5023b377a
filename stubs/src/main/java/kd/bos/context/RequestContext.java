/*
 * Stand-in for the host platform's sign-in: the signed-in user, the user's organisation, the B2B
 * channel the user logged in with and the organisations the user may use. Set by the example or a
 * test; there is no sign-in service here.
 */
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public final class RequestContext {

	private static long userId;
	private static long orgId;
	private static long loginChannelId;
	private static List<Long> permOrgIds = new ArrayList<>();

	private RequestContext() {
	}

	public static void signIn(long userId, long orgId, long loginChannelId, List<Long> permOrgIds) {
		RequestContext.userId = userId;
		RequestContext.orgId = orgId;
		RequestContext.loginChannelId = loginChannelId;
		RequestContext.permOrgIds = new ArrayList<>(permOrgIds);
	}

	public static long getUserId() {
		return userId;
	}

	public static long getOrgId() {
		return orgId;
	}

	public static long getLoginChannelId() {
		return loginChannelId;
	}

	public static List<Long> getPermOrgIds() {
		return new ArrayList<>(permOrgIds);
	}
}
