/*
 * Stand-in for the host platform: multi-language texts. Only the Chinese texts the code carries
 * exist here, so each key gives its given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String resource) {
		return text;
	}
}
