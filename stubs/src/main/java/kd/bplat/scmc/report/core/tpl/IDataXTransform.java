/*
 * Stand-in for the host platform's report framework: a row by row transform of the report's data.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcData);
}
