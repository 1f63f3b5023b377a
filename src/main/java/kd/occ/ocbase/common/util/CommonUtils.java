package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

	/**
	 * Null, an empty collection, an empty map or an empty text.
	 */
	public static boolean isNull(Object value) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Anything else is judged by its text, so the number 0 and a text of spaces both count as
		// not null.
		return value == null || value.toString().isEmpty();
	}
}
