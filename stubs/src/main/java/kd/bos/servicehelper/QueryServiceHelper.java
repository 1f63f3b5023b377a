/*
 * Stand-in for the host platform: queries of entity data, run by the embedded H2 database.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/** Flat rows, one property per select entry. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		List<String> names = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		String sql = new EntityQuery(entity).sql(selectFields, filters, null, names, params);
		DynamicObjectType type = new DynamicObjectType(entity);
		names.forEach(name -> type.addProperty(name, null));
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Object[] values : DB.query(sql, params, null)) {
			DynamicObject row = new DynamicObject(type);
			for (int i = 0; i < values.length; i++) {
				row.set(names.get(i), values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The algoKey argument is unused in this stub, unlike the platform, which tags the query's
	 * DataSet with it.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<Object> params = new ArrayList<>();
		return DataSet.fromSql(new EntityQuery(entity).sql(selectFields, filters, orderBy, new ArrayList<>(), params), params);
	}
}
