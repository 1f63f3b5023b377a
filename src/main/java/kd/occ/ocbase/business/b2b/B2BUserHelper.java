package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;

/**
 * B2B 门户用户
 */
public class B2BUserHelper {

	/**
	 * The channel the signed-in user logged in to the B2B portal with.
	 */
	public static long getLoginChannelId() {
		// Read from the request context that sign-in fills.
		return RequestContext.getLoginChannelId();
	}
}
