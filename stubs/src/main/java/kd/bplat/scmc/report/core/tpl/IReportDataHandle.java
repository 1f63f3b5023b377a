/*
 * Stand-in for the host platform's report framework: the hooks a report gives the engine, called in
 * the order AbstractReportQuery runs them. Each does nothing unless the report overrides it.
 */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

	default void setupCtx(ReportDataCtx ctx) {
	}

	default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
	}

	default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
	}

	default void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
	}

	default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
	}

	default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
		return columns;
	}
}
