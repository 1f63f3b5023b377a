/*
 * Stand-in for the host platform's report framework: runs one report through its handle. The
 * context starts from the query's custom params and the report's settings; the source blocks are
 * queried, unioned, transformed, grouped, given subtotal rows and transformed again.
 */
package kd.bplat.scmc.report.core.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.EntityQuery;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.FormSettings;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public abstract class AbstractReportQuery {

	private static final String LINETYPE = "linetype";

	private ReportQueryParam queryParam;
	private List<AbstractReportColumn> columns;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** The columns to show, after the handle's buildShowColumn, of the last run. */
	public List<AbstractReportColumn> getColumns() {
		return columns;
	}

	public DataSet query(ReportQueryParam param, FormSettings settings) throws ReflectiveOperationException {
		this.queryParam = param;
		ReportQueryParam reportParam = getQueryParam();
		IReportDataHandle handle = (IReportDataHandle) Class.forName(settings.handle).getDeclaredConstructor().newInstance();
		ReportDataCtx ctx = new ReportDataCtx(reportParam.getCustomParam(), settings.columnKeys(c -> c.showkey),
				settings.columnKeys(c -> c.sumkey), settings.columnKeys(c -> c.amount));
		handle.setupCtx(ctx);

		List<SrcBlockConf> blocks = new ArrayList<>();
		for (FormSettings.Block block : settings.blocks) {
			blocks.add(new SrcBlockConf(block.entity, block.dataFs(), new LinkedHashMap<>(block.cols)));
		}
		handle.modifyBlocks(blocks, ctx);
		Set<String> repoCols = settings.columnKeys(c -> true);
		handle.handleBigtableCols(repoCols, ctx);
		List<String> selects = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (SrcBlockConf block : blocks) {
			handle.handleBlockDataSelectCols(repoCols, block, ctx);
			selects.add(blockSql(block, settings, repoCols, ctx.getFixedFs(), params));
		}

		DataSetX data = DataSetX.fromDataSet(DataSet.fromSql(String.join(" UNION ALL ", selects), params));
		data = transform(data, handle::transFormAfterUnion, ctx);
		data = group(data, ctx.getShowKeyCols(), ctx.getShowQtyCols());
		data = transform(data, handle::transFormAfterGroup, ctx);
		data = addSumRows(data, ctx.getSumKeyCols4Count(), ctx.getSumQtyCols4Count());
		data = transform(data, handle::transFormAfterAddSumRow, ctx);

		DataSet result = data.toDataSet();
		List<IDataTransform> resultTransforms = new ArrayList<>();
		handle.transformResult(resultTransforms, ctx);
		for (IDataTransform transform : resultTransforms) {
			result = transform.doTransform(result);
		}
		columns = handle.buildShowColumn(settings.reportColumns(), ctx);
		return result;
	}

	/**
	 * One select over the block's entity: each report column from the block's column map, the
	 * block's filter and the fixed filters mapped to the block's properties; a fixed filter on a
	 * column the block fills with a constant compares that constant. A fixed filter on a column the
	 * block does not map is left out when the block allows it, else the block gives no rows.
	 */
	private String blockSql(SrcBlockConf block, FormSettings settings, Set<String> repoCols, List<QFilter> fixedFs, List<Object> params) {
		EntityQuery query = new EntityQuery(block.getSrcEntity());
		Map<String, String> colMap = block.getRepoColFullSrcColMap();
		List<String> items = new ArrayList<>();
		for (FormSettings.Column column : settings.columns) {
			if (repoCols.contains(column.key)) {
				String src = colMap.get(column.key);
				String expr = src == null ? "NULL" : query.expression(src);
				items.add("CAST(" + expr + " AS " + column.sqlType() + ") AS " + DB.quote(column.key));
			}
		}

		List<QFilter> filters = new ArrayList<>();
		filters.add(block.getDataFs());
		boolean noRows = false;
		for (QFilter fixed : fixedFs == null ? new ArrayList<QFilter>() : fixedFs) {
			QFilter mapped = fixed.mapProperties(property -> {
				int dot = property.indexOf('.');
				String src = colMap.get(dot < 0 ? property : property.substring(0, dot));
				return src == null || dot >= 0 && !EntityQuery.isPath(src) ? null : src + (dot < 0 ? "" : property.substring(dot));
			});
			if (mapped != null) {
				filters.add(mapped);
			} else if (!block.isAllowNotMatch()) {
				noRows = true;
			}
		}
		String where = query.where(filters.toArray(new QFilter[0]), params) + (noRows ? " AND 1 = 0" : "");
		return "SELECT " + String.join(", ", items) + " FROM " + query.from() + where;
	}

	private static DataSetX transform(DataSetX data, BiConsumer<List<IDataXTransform>, ReportDataCtx> hook, ReportDataCtx ctx) {
		List<IDataXTransform> transforms = new ArrayList<>();
		hook.accept(transforms, ctx);
		for (IDataXTransform transform : transforms) {
			data = transform.doTransform(data);
		}
		return data;
	}

	/**
	 * Rows with equal key columns become one detail row (line type "0"), their amount columns
	 * summed; other columns go.
	 */
	private static DataSetX group(DataSetX data, Set<String> keys, Set<String> amounts) {
		RowMeta meta = data.getRowMeta();
		List<Integer> kept = new ArrayList<>();
		List<Integer> keyFields = new ArrayList<>();
		for (int i = 0; i < meta.getFieldCount(); i++) {
			String name = meta.getFieldNames()[i];
			if (keys.contains(name)) {
				keyFields.add(kept.size());
				kept.add(i);
			} else if (amounts.contains(name)) {
				kept.add(i);
			}
		}
		String[] names = new String[kept.size() + 1];
		DataType[] types = new DataType[kept.size() + 1];
		for (int i = 0; i < kept.size(); i++) {
			names[i] = meta.getFieldNames()[kept.get(i)];
			types[i] = meta.getFieldDataType(kept.get(i));
		}
		names[kept.size()] = LINETYPE;
		types[kept.size()] = DataType.StringType;
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (RowX row : data.getRows()) {
			Object[] values = Arrays.copyOf(kept.stream().map(row::get).toArray(), kept.size() + 1);
			values[kept.size()] = "0";
			List<Object> key = new ArrayList<>();
			keyFields.forEach(i -> key.add(values[i]));
			Object[] sum = groups.putIfAbsent(key, values);
			if (sum != null) {
				for (int i = 0; i < values.length; i++) {
					if (!keyFields.contains(i)) {
						sum[i] = add(sum[i], values[i]);
					}
				}
			}
		}
		return new DataSetX(new RowMeta(names, types), toRows(groups.values()));
	}

	/** After the rows, one subtotal row (line type "1") per group of the sum key columns, with the amount columns summed. */
	private static DataSetX addSumRows(DataSetX data, Set<String> sumKeys, Set<String> sumAmounts) {
		if (sumKeys.isEmpty()) {
			return data;
		}
		RowMeta meta = data.getRowMeta();
		List<String> names = Arrays.asList(meta.getFieldNames());
		int lineType = meta.getFieldIndex(LINETYPE);
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (RowX row : data.getRows()) {
			if (!"0".equals(row.getString(lineType))) {
				continue;
			}
			List<Object> key = new ArrayList<>();
			sumKeys.stream().filter(names::contains).forEach(k -> key.add(row.get(names.indexOf(k))));
			Object[] sum = groups.computeIfAbsent(key, k -> {
				Object[] values = new Object[names.size()];
				sumKeys.stream().filter(names::contains).forEach(c -> values[names.indexOf(c)] = row.get(names.indexOf(c)));
				values[lineType] = "1";
				return values;
			});
			sumAmounts.stream().filter(names::contains).map(names::indexOf).forEach(i -> sum[i] = add(sum[i], row.get(i)));
		}
		List<RowX> rows = new ArrayList<>(data.getRows());
		rows.addAll(toRows(groups.values()));
		return new DataSetX(meta, rows);
	}

	private static List<RowX> toRows(Iterable<Object[]> values) {
		List<RowX> rows = new ArrayList<>();
		values.forEach(v -> rows.add(new RowX(v)));
		return rows;
	}

	private static Object add(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return DB.decimal(a).add(DB.decimal(b));
	}
}
