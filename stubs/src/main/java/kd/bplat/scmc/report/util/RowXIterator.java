/*
 * Stand-in for the host platform's report framework: reads RowX rows as DataSet rows.
 */
package kd.bplat.scmc.report.util;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algox.RowX;

public class RowXIterator implements Iterator<Row> {

	private final Iterator<RowX> rows;

	public RowXIterator(Iterable<RowX> rows) {
		this.rows = rows.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		return new Row(null, rows.next().values());
	}
}
