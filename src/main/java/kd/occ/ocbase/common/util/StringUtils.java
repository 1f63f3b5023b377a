/*
 * Tests text for null or empty, and joins any values through String.valueOf, so null parts appear
 * as "null".
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static String join(String separator, Object... parts) {
		return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
