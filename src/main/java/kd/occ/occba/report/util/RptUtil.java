/*
 * Gathers helpers shared by the report plugins. They read header filter fields from the report
 * view's model, turn single or multi-select base data into id lists, and cut dates to midnight or
 * shift them by whole days. They also append the header filters that the business and channel
 * account parameters carry to the query context's fixed filters.
 */
package kd.occ.occba.report.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.report.businessaccount.BusinessAccountRptParam;
import kd.occ.occba.report.channelaccount.ChannelAccountRptParam;

/**
 * 报表公共方法
 */
public class RptUtil {

	/**
	 * 过滤字段是否为空：空值、空集合（多选基础资料）或空文本
	 */
	public static boolean isNull(IReportView view, String fieldKey) {
		// A multi-select field with nothing chosen holds an empty collection, and that counts as
		// empty just like null or empty text.
		return CommonUtils.isNull(view.getModel().getValue(fieldKey));
	}

	/**
	 * 基础资料（单选或多选）字段所选资料的ID
	 */
	public static List<Long> getBaseDataLongIds(IReportView view, String fieldKey) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject baseData : getBaseDatas(view, fieldKey)) {
			// An entry with no base data yields id 0, so the list keeps one id per entry.
			ids.add(DynamicObjectUtils.getPkValue(baseData));
		}
		return ids;
	}

	/**
	 * 基础资料字段所选资料的某个引用属性的ID，如渠道对应的客户
	 */
	public static List<Long> getBaseDataLongIds(IReportView view, String fieldKey, String subField) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject baseData : getBaseDatas(view, fieldKey)) {
			// Reads a reference on each chosen record, for example the customer of each chosen
			// channel. A missing reference gives 0.
			ids.add(DynamicObjectUtils.getPkValue(baseData, subField));
		}
		return ids;
	}

	/**
	 * A multi-select value is a collection of entries that each hold their record under
	 * fbasedataid. A single-select value is the record itself. Null or any other value gives an
	 * empty list.
	 */
	private static List<DynamicObject> getBaseDatas(IReportView view, String fieldKey) {
		Object value = view.getModel().getValue(fieldKey);
		List<DynamicObject> baseDatas = new ArrayList<>();
		if (value instanceof DynamicObjectCollection) {
			for (DynamicObject entry : (DynamicObjectCollection) value) {
				baseDatas.add(entry.getDynamicObject("fbasedataid"));
			}
		} else if (value instanceof DynamicObject) {
			baseDatas.add((DynamicObject) value);
		}
		return baseDatas;
	}

	/**
	 * 日期零点
	 */
	public static Date getShortDate(Date date) {
		return DateUtil.getDayFirst(date);
	}

	/**
	 * 日期零点加若干天
	 */
	public static Date getShortDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getShortDate(date));
		// Works from midnight, so the 10th at 15:30 with days 1 gives the 11th at 00:00. Negative
		// days go back.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * 业务账报表：表头过滤条件加入固定过滤
	 */
	public static void setBusinnessAccountHeadFilter(ReportDataCtx ctx, BusinessAccountRptParam reportParam) {
		addHeadFilters(ctx, reportParam.getHeadFilters());
	}

	/**
	 * 渠道账报表：表头过滤条件加入固定过滤
	 */
	public static void setChannelAccountHeadFilter(ReportDataCtx ctx, ChannelAccountRptParam reportParam) {
		addHeadFilters(ctx, reportParam.getHeadFilters());
	}

	private static void addHeadFilters(ReportDataCtx ctx, List<QFilter> headFilters) {
		// A null or empty list leaves the fixed filters alone. Otherwise the filters are appended
		// after any already there, not put in their place.
		if (!CommonUtils.isNull(headFilters)) {
			ctx.getFixedFs().addAll(headFilters);
		}
	}
}
