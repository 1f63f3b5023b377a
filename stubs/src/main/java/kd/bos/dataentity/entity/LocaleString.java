/*
 * Stand-in for the host platform: a text in one locale.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String locale;
	private final String text;

	public LocaleString(String locale, String text) {
		this.locale = locale;
		this.text = text;
	}

	@Override
	public String toString() {
		return locale + ":" + text;
	}
}
