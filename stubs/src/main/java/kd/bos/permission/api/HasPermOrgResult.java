/*
 * Stand-in for the host platform: the organisations a user has a permission in.
 */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(List<Long> hasPermOrgs) {
		this.hasPermOrgs = hasPermOrgs;
	}

	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
