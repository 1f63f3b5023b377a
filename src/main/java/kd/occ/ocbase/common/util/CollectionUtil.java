/*
 * Checks whether a list is null or empty, or the opposite.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

public class CollectionUtil {

	public static boolean isNull(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNotNull(List<?> list) {
		return !isNull(list);
	}
}
