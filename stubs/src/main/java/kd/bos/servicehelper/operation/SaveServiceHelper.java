/*
 * Stand-in for the host platform: saves data objects to their entity tables; a new object gets an id.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] ids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject object = dataEntities[i];
			DynamicObjectType type = object.getDataEntityType();
			if (object.getLong("id") == 0L) {
				object.set("id", DB.newId(type.getName()));
			}
			List<String> columns = new ArrayList<>();
			List<Object> values = new ArrayList<>();
			for (String property : type.getProperties()) {
				Object value = object.get(property);
				columns.add(DB.quote(property));
				values.add(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
			}
			DB.execute("MERGE INTO " + type.getName() + " (" + String.join(", ", columns) + ") KEY (\"id\") VALUES ("
					+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values);
			ids[i] = object.get("id");
		}
		return ids;
	}
}
