package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道授权（ocdbd_channelauthorize）: 销售组织授权给订货渠道
 */
public class SaleOrderUtil {

	/**
	 * Both lookups return these fields.
	 */
	private static final String AUTH_FIELDS = "id,saleorg,orderchannel,isdefault";

	/**
	 * The authorisations of the channels in the given status.
	 */
	public static DynamicObjectCollection getChannelAuthColl(List<Long> channelIds, String status) {
		// Only authorisations of the listed channels in exactly the given status are returned.
		QFilter filter = new QFilter("orderchannel", "in", channelIds);
		filter.and("status", "=", status);
		return QueryServiceHelper.query("ocdbd_channelauthorize", AUTH_FIELDS, filter.toArray());
	}

	/**
	 * The default authorisation of the channel in the given status, limited to a sale org and a
	 * customer when they are given; null when there is none.
	 */
	public static DynamicObject getDefaultChannelAuthDynObj(Long saleOrgId, Long channelId, Long customerId, String status) {
		// The channel is always matched. A null sale org or customer leaves out that condition.
		QFilter filter = new QFilter("orderchannel", "=", channelId);
		filter.and("isdefault", "=", Boolean.TRUE);
		filter.and("status", "=", status);
		if (saleOrgId != null) {
			filter.and("saleorg", "=", saleOrgId);
		}
		if (customerId != null) {
			// The customer is matched through the channel's own customer, not through a field of
			// the authorisation.
			filter.and("orderchannel.customer", "=", customerId);
		}
		DynamicObjectCollection auths = QueryServiceHelper.query("ocdbd_channelauthorize", AUTH_FIELDS, filter.toArray());
		// When several authorisations match, the first row the query returns is used; the filter
		// sets no order.
		return auths.isEmpty() ? null : auths.get(0);
	}
}
