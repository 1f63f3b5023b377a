/*
 * Stand-in for the host platform: the object-relational mapping, giving the type of an entity.
 */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectType getDataEntityType(String entity) {
		return DynamicObjectType.of(entity);
	}
}
