/*
 * Stand-in for the host platform: a function from a row to a row of the result meta.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract RowMeta getResultRowMeta();

	public abstract RowX map(RowX row);
}
