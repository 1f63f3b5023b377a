/*
 * Reads ids and typed values from a DynamicObject, or from the base data one of its properties
 * refers to. When the object or the reference is missing, it returns 0, an empty string, zero or
 * null, so callers need no null checks of their own.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of a DynamicObject: a null object gives 0, null or an empty value.
 */
public class DynamicObjectUtils {

	public static long getPkValue(DynamicObject obj) {
		return obj == null ? 0L : obj.getLong("id");
	}

	/**
	 * The primary key of the base data the property refers to.
	 */
	public static long getPkValue(DynamicObject obj, String property) {
		// Goes two steps. A property that refers to nothing passes null on to getPkValue(obj),
		// which gives 0.
		return obj == null ? 0L : getPkValue(obj.getDynamicObject(property));
	}

	public static String getStrPkValue(DynamicObject obj, String property) {
		DynamicObject ref = obj == null ? null : obj.getDynamicObject(property);
		// Returns the id as text, or an empty string rather than null when either step is missing.
		return ref == null ? "" : ref.getString("id");
	}

	public static Object getDynamicObjectLPkValue(DynamicObject obj, String property) {
		// The long id comes back boxed as an Object and is 0 when there is no reference.
		return getPkValue(obj, property);
	}

	public static int getInt(DynamicObject obj, String property) {
		return obj == null ? 0 : obj.getInt(property);
	}

	public static long getLong(DynamicObject obj, String property) {
		return obj == null ? 0L : obj.getLong(property);
	}

	public static String getString(DynamicObject obj, String property) {
		// Unlike the numeric reads, a missing object gives null here, not an empty string.
		return obj == null ? null : obj.getString(property);
	}

	public static BigDecimal getBigDecimal(DynamicObject obj, String property) {
		BigDecimal value = obj == null ? null : obj.getBigDecimal(property);
		// Both a null object and a null stored value become BigDecimal.ZERO, so sums over these
		// reads never meet null.
		return value == null ? BigDecimal.ZERO : value;
	}

	public static Date getDate(DynamicObject obj, String property) {
		return obj == null ? null : obj.getDate(property);
	}
}
