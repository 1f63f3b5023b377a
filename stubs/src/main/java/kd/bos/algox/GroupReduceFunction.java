/*
 * Stand-in for the host platform: reduces the rows of one group to the rows it collects.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
