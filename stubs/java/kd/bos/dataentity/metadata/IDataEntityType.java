/*
 * Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: the type of a data entity - its
 * name, its table (alias) and a way to make a new instance.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getAlias();

    Object createInstance();
}
