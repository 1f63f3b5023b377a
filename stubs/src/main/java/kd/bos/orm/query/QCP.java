/*
 * Stand-in for the host platform: the compare operators of a QFilter.
 */
package kd.bos.orm.query;

public interface QCP {

	String equals = "=";
	String not_equals = "!=";
	String large_equals = ">=";
	String less_equals = "<=";
	String in = "in";
}
