package kd.occ.ocbase.common.util;

public class Convert {

	/**
	 * A number or numeric text as a long; null or empty gives 0.
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Text is trimmed before parsing, and text that is not a number throws
		// NumberFormatException. A Number is truncated, so 2.9 gives 2.
		return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
	}
}
