/*
 * Stand-in for the host platform: the rows of a report grid.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

	DynamicObject getRowData(int rowIndex);
}
