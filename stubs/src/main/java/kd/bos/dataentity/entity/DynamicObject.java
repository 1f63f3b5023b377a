/*
 * Stand-in for the host platform: a data object of some type, holding its property values. A
 * reference property holds the referenced id until it is first read, then the loaded object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public void set(String property, Object value) {
		values.put(property.toLowerCase(), value);
	}

	public Object get(String property) {
		return values.get(property.toLowerCase());
	}

	public String getString(String property) {
		Object value = get(property);
		return value == null ? null : value.toString();
	}

	public long getLong(String property) {
		Object value = get(property);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
	}

	public int getInt(String property) {
		return (int) getLong(property);
	}

	public BigDecimal getBigDecimal(String property) {
		return DB.decimal(get(property));
	}

	public Date getDate(String property) {
		return (Date) get(property);
	}

	public boolean getBoolean(String property) {
		Object value = get(property);
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public DynamicObject getDynamicObject(String property) {
		Object value = get(property);
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		String entity = type.getReference(property.toLowerCase());
		if (entity == null || "0".equals(value.toString()) || value.toString().isEmpty()) {
			return null;
		}
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(value, entity);
		if (loaded != null) {
			set(property, loaded);
		}
		return loaded;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String property) {
		Object value = get(property);
		if (value == null) {
			value = new DynamicObjectCollection();
			set(property, value);
		}
		return (DynamicObjectCollection) value;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
