/*
 * Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: gives the data-entity type of an annotated
 * class, and - for the stand-in's ORM (ORM, BusinessDataReader/Writer) - the mapping of any entity type onto
 * its table: a class type by its property annotations, a business object (MainEntityType) by the columns of
 * its live table, where column FNUMBER is property "number" (lower case, leading F dropped).
 */
package kd.bos.dataentity.utils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class OrmUtils {
    private static final Map<Class<?>, DataEntityType> BY_CLASS = new ConcurrentHashMap<>();
    private static final Map<String, DataEntityType> BY_NAME = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return BY_CLASS.computeIfAbsent(type, c -> {
            DataEntityType dt = new DataEntityType(c);
            BY_NAME.put(dt.getName(), dt);
            return dt;
        });
    }

    /** The class type of that name, if getDataEntityType(Class) has read it; else null. */
    public static IDataEntityType getDataEntityType(String name) {
        return BY_NAME.get(name);
    }

    /** The property key of a table column: lower case, leading F dropped (FNUMBER -> number). */
    public static String columnToProperty(String column) {
        String key = column.toLowerCase();
        return key.length() > 1 && key.startsWith("f") ? key.substring(1) : key;
    }

    /** property name -> column of the type's table, in a stable order. */
    public static Map<String, String> getColumns(IDataEntityType type) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (type instanceof DataEntityType) {
            for (DataEntityType.Property p : ((DataEntityType) type).getProperties().values()) {
                columns.put(p.getName(), p.getColumn());
            }
            return columns;
        }
        List<FieldInfo> fields = DB.getFieldInfo(DBRoute.meta, type.getAlias());
        if (fields == null) {
            throw new IllegalStateException("no table " + type.getAlias() + " for " + type.getName());
        }
        for (FieldInfo field : fields) {
            columns.put(columnToProperty(field.getFieldName()), field.getFieldName());
        }
        return columns;
    }

    /** The column of a property (name matched without case), or the name itself when it is already a column. */
    public static String getColumn(Map<String, String> columns, String property) {
        String column = columns.get(property);
        if (column != null) {
            return column;
        }
        for (Map.Entry<String, String> e : columns.entrySet()) {
            if (e.getKey().equalsIgnoreCase(property) || e.getValue().equalsIgnoreCase(property)) {
                return e.getValue();
            }
        }
        return property;
    }

    /** The primary-key property: the annotated one of a class type, "id" of a business object. */
    public static String getPrimaryKeyName(IDataEntityType type) {
        if (type instanceof DataEntityType) {
            DataEntityType.Property pk = ((DataEntityType) type).getPrimaryKey();
            if (pk == null) {
                throw new IllegalStateException(type.getName() + " has no primary-key property");
            }
            return pk.getName();
        }
        return "id";
    }

    public static Object getValue(IDataEntityType type, Object entity, String property) {
        if (entity instanceof DynamicObject) {
            return ((DynamicObject) entity).get(property);
        }
        return ((DataEntityType) type).getProperties().get(property).getValue(entity);
    }

    public static void setValue(IDataEntityType type, Object entity, String property, Object value) {
        if (entity instanceof DynamicObject) {
            ((DynamicObject) entity).set(property, value instanceof Clob ? convert(value, String.class) : value);
        } else {
            ((DataEntityType) type).getProperties().get(property).setValue(entity, value);
        }
    }

    /** A stored value as the given property type (null to the primitive's zero). */
    public static Object convert(Object value, Class<?> target) {
        if (value instanceof Clob) {
            try (Reader reader = ((Clob) value).getCharacterStream()) {
                StringBuilder text = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = reader.read(buf)) > 0;) {
                    text.append(buf, 0, n);
                }
                value = text.toString();
            } catch (Exception e) {
                throw new IllegalStateException("cannot read text: " + e, e);
            }
        }
        if (value instanceof Map && !(target.isInstance(value))) {
            @SuppressWarnings("unchecked")
            Map<String, String> texts = (Map<String, String>) value;
            value = LocaleString.fromMap(texts).getLocaleValue();
        }
        boolean blank = value == null || value instanceof String && ((String) value).isBlank() && target != String.class;
        if (target == long.class || target == Long.class) {
            return blank ? (target == long.class ? 0L : null)
                : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (target == int.class || target == Integer.class) {
            return blank ? (target == int.class ? 0 : null)
                : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (target == boolean.class || target == Boolean.class) {
            if (blank) {
                return target == boolean.class ? false : null;
            }
            return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        }
        if (value == null) {
            return null;
        }
        if (target == String.class) {
            return value.toString();
        }
        if (target == BigDecimal.class) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (target == Timestamp.class && value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (target == LocaleString.class) {
            return new LocaleString(value.toString());
        }
        if (target == OrmLocaleValue.class) {
            OrmLocaleValue texts = new OrmLocaleValue();
            texts.put(LocaleString.DEFAULT_LANG, value.toString());
            return texts;
        }
        return value;
    }
}
