/*
 * Stand-in for the host platform: multi-language texts. Only the Chinese texts the code carries
 * exist here, so each key gives its given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String resource) {
		return text;
	}

	public static String loadKDString(String text, String key, String resource, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
