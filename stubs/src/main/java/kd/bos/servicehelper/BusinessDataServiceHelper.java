/*
 * Stand-in for the host platform: loads whole entity objects from the embedded H2 database. An
 * entity's table holds one row per entry line; the rows of one id make one object, with its entry
 * collections built from the entry columns.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.EntityQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * The selectProperties argument is ignored in this stub, so all columns load, unlike the
	 * platform, which loads only the listed properties.
	 */
	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return load(entity, filters);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(entity, new QFilter("id", "=", pk).toArray());
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		DynamicObject[] objects = load(entity, filters);
		return objects.length == 0 ? null : objects[0];
	}

	/**
	 * This stub reads the database on each call, unlike the platform, which first looks in its
	 * cache.
	 */
	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	private static DynamicObject[] load(String entity, QFilter[] filters) {
		EntityQuery query = new EntityQuery(entity);
		List<Object> params = new ArrayList<>();
		String where = query.where(filters, params);
		List<String> columns = new ArrayList<>();
		List<Object[]> rows = DB.query("SELECT t0.* FROM " + query.from() + where + " ORDER BY t0.\"id\"", params, columns);
		DynamicObjectType type = DynamicObjectType.of(entity.toLowerCase());
		Map<Object, DynamicObject> objects = new LinkedHashMap<>();
		Set<String> entryLines = new HashSet<>();
		for (Object[] row : rows) {
			Object id = row[columns.indexOf("id")];
			DynamicObject object = objects.computeIfAbsent(id, k -> new DynamicObject(type));
			for (int i = 0; i < columns.size(); i++) {
				if (!columns.get(i).contains(".")) {
					object.set(columns.get(i), row[i]);
				}
			}
			for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
				String prefix = entry.getKey() + ".";
				Object lineId = row[columns.indexOf(prefix + "id")];
				if (lineId == null || !entryLines.add(id + "/" + prefix + lineId)) {
					continue;
				}
				DynamicObject line = new DynamicObject(entry.getValue());
				for (int i = 0; i < columns.size(); i++) {
					if (columns.get(i).startsWith(prefix)) {
						line.set(columns.get(i).substring(prefix.length()), row[i]);
					}
				}
				object.getDynamicObjectCollection(entry.getKey()).add(line);
			}
		}
		return objects.values().toArray(new DynamicObject[0]);
	}
}
