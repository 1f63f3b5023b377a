package kd.occ.ocbase.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 渠道用户
 */
public class CUserHelper {

	/**
	 * The channels the signed-in user is authorised for, by the channel user records
	 * (ocdbd_channeluser). With includeDisabled false, only enabled records count.
	 */
	public static List<Long> getAuthorizedChannelIdList(boolean includeDisabled) {
		// Only the signed-in user's own channel user records count.
		QFilter filter = new QFilter("userid", "=", UserServiceHelper.getCurrentUserId());
		// With includeDisabled true, records of every enable state count.
		if (!includeDisabled) {
			filter.and("enable", "=", "1");
		}
		// Distinct, because a user can hold several records for one channel. The list keeps the
		// order in which each channel first appears.
		return QueryServiceHelper.query("ocdbd_channeluser", "channel", filter.toArray()).stream()
				.map(o -> DynamicObjectUtils.getLong(o, "channel")).distinct().collect(Collectors.toList());
	}
}
