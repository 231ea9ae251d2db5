/*
 * Stand-in for the platform's kd.bos.entity.EntryType: an entry entity of a form or business object -
 * its key and its fields (field key -> field type as written in forms.json).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType implements IDataEntityType {
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public EntryType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    /** field key -> field type ("text", "long", "int", "bool", "decimal", "date", "basedata:entityId", ...). */
    public Map<String, String> getFields() {
        return fields;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
