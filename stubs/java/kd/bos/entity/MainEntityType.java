/*
 * Stand-in for the platform's kd.bos.entity.MainEntityType: the header of a form's data or a business
 * object (bos_user, bos_devportal_bizapp) - its name, table, header fields and entry entities.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private String alias;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, EntryType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
        this.alias = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** header field key -> field type ("text", "long", "int", "bool", "decimal", "date", "basedata:entityId", ...). */
    public Map<String, String> getFields() {
        return fields;
    }

    /** entry key -> entry type; the platform's getAllEntities() also names the header, here only the entries. */
    public Map<String, EntryType> getAllEntities() {
        return entries;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
