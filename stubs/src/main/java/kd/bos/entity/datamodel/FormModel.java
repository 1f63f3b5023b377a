/*
 * Stand-in for the host platform: the data model of an open form, one DynamicObject whose type name
 * is the form id. A value set on a field is converted by the field's settings, then the change is
 * reported to the form.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.report.FormSettings;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel {

	private final FormSettings settings;
	private final DynamicObject data;
	private final Consumer<PropertyChangedArgs> changeListener;

	public FormModel(String formId, FormSettings settings, Consumer<PropertyChangedArgs> changeListener) {
		this.settings = settings;
		this.changeListener = changeListener;
		DynamicObjectType type = new DynamicObjectType(formId);
		for (FormSettings.Field field : settings.fields) {
			type.addProperty(field.key, "basedata".equals(field.type) ? field.entity : null);
		}
		data = new DynamicObject(type);
		for (FormSettings.Field field : settings.fields) {
			data.set(field.key, convert(field, field.value));
		}
	}

	public Object getValue(String key) {
		return data.get(key);
	}

	public void setValue(String key, Object value) {
		FormSettings.Field field = settings.field(key);
		if (field == null) {
			throw new IllegalArgumentException("form has no field " + key);
		}
		data.set(key, convert(field, value));
		changeListener.accept(new PropertyChangedArgs(() -> key));
	}

	public DynamicObject getDataEntity() {
		return data;
	}

	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	/** A base data id becomes the loaded object; ids for a multi-select field become entries holding fbasedataid. */
	private static Object convert(FormSettings.Field field, Object value) {
		switch (field.type) {
			case "basedata":
				return value == null || value instanceof DynamicObject ? value : BusinessDataServiceHelper.loadSingle(value, field.entity);
			case "mulbasedata":
				DynamicObjectCollection entries = new DynamicObjectCollection();
				DynamicObjectType entryType = new DynamicObjectType(field.key);
				entryType.addProperty("fbasedataid", field.entity);
				Collection<?> ids = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
				for (Object id : ids == null ? List.of() : ids) {
					DynamicObject base = id instanceof DynamicObject ? (DynamicObject) id : BusinessDataServiceHelper.loadSingle(id, field.entity);
					if (base != null) {
						DynamicObject entry = new DynamicObject(entryType);
						entry.set("fbasedataid", base);
						entry.set("fbasedataid_id", base.get("id"));
						entries.add(entry);
					}
				}
				return entries;
			case "decimal":
				return DB.decimal(value);
			case "boolean":
				return value instanceof String ? Boolean.valueOf((String) value) : value;
			case "date":
				return (Date) value;
			default:
				return value == null ? null : value.toString();
		}
	}
}
