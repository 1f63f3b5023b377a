/*
 * Stand-in for the host platform's report framework: a transform of the report's DataSet.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

	DataSet doTransform(DataSet srcData);
}
