/*
 * Stand-in for the host platform: a property of a data entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();
}
