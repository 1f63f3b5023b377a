/*
 * Stand-in for the host platform: string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}
}
