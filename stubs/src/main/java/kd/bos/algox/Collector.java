/*
 * Stand-in for the host platform: collects the rows a reduce function gives.
 */
package kd.bos.algox;

public interface Collector {

	void collect(RowX row);
}
