/*
 * Cuts dates down by formatting and re-reading them in the default time zone. From that it builds
 * the start of the day, the last second of the day and the first day of the month.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The date formatted and read back: to the day when onlyDate is true, else to the second.
	 */
	public static Date getDataFormat(Date date, boolean onlyDate) {
		SimpleDateFormat format = new SimpleDateFormat(onlyDate ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
		try {
			// The round trip drops everything finer than the pattern. For example, 12:00:30.500
			// with onlyDate false becomes 12:00:30.
			return format.parse(format.format(date));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 当天零点
	 */
	public static Date getDayFirst(Date date) {
		return getDataFormat(date, true);
	}

	/**
	 * 当天 23:59:59
	 */
	public static Date getDayLast2(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDayFirst(date));
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		// Next midnight minus one second gives 23:59:59 of the same day, because the day is added
		// as a calendar day.
		calendar.add(Calendar.SECOND, -1);
		return calendar.getTime();
	}

	/**
	 * 当月第一天零点
	 */
	public static Date getFirstDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDayFirst(date));
		// Day of month 1 on a midnight value gives midnight of the 1st.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}
}
