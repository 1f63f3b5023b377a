/*
 * Stand-in for the host platform: the type of a DynamicObject, with its properties, the entity each
 * reference property points to, and the types of its entry collections.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class DynamicObjectType {

	private static final Map<String, DynamicObjectType> ENTITY_TYPES = new HashMap<>();

	private final String name;
	private final List<String> properties = new ArrayList<>();
	private final Map<String, String> references = new HashMap<>();
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	/** The type of an entity, read from its table: header columns, references and entries. */
	public static synchronized DynamicObjectType of(String entity) {
		DynamicObjectType cached = ENTITY_TYPES.get(entity);
		if (cached != null) {
			return cached;
		}
		DynamicObjectType type = new DynamicObjectType(entity);
		for (String column : DB.columns(entity).keySet()) {
			int dot = column.indexOf('.');
			DynamicObjectType owner = type;
			String property = column;
			if (dot > 0) {
				owner = type.entries.computeIfAbsent(column.substring(0, dot), DynamicObjectType::new);
				property = column.substring(dot + 1);
			}
			owner.addProperty(property, DB.reference(entity, column));
		}
		ENTITY_TYPES.put(entity, type);
		return type;
	}

	public void addProperty(String property, String referencedEntity) {
		properties.add(property);
		if (referencedEntity != null) {
			references.put(property, referencedEntity);
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getProperties() {
		return properties;
	}

	/** The entity a reference property points to, or null for a plain property. */
	public String getReference(String property) {
		return references.get(property);
	}

	public Map<String, DynamicObjectType> getEntries() {
		return entries;
	}
}
