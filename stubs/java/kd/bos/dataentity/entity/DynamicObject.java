/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: one row of data - a form's header, an
 * entry row, or a business-data row (a user, an app) - as property values by key, with typed reads.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {
    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /** The property keys and values of this row, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * In this stub the primary key is whatever is stored under "id", whatever the entity type
     * says; the platform reads the type's primary-key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return Long.parseLong(String.valueOf(((DynamicObject) value).getPkValue()));
        }
        return value == null || value.toString().isBlank() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().isBlank() ? 0 : new BigDecimal(value.toString().trim()).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public Timestamp getTimestamp(String key) {
        Object value = get(key);
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        return new Timestamp(((Date) value).getTime());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value == null) {
            value = new DynamicObjectCollection();
            set(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
