package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

	/**
	 * The organisation the signed-in user works in.
	 */
	public static long getOrgId() {
		// The org set at sign-in.
		return RequestContext.getOrgId();
	}

	public static long getCurrUserId() {
		return RequestContext.getUserId();
	}
}
