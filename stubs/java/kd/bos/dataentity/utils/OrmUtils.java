/*
 * Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: gives the data-entity type of an annotated
 * class, and - for the stand-in's ORM - the mapping of an entity type onto its table (a class type by its
 * property annotations, a business object (MainEntityType) by the columns of its live table, where column
 * FNUMBER is property "number": lower case, leading F dropped) and the conversion of the values it reads.
 */
package kd.bos.dataentity.utils;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class OrmUtils {
    private static final Map<Class<?>, DataEntityType> BY_CLASS = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return BY_CLASS.computeIfAbsent(type, DataEntityType::new);
    }

    /** property name -> column of the type's table, in a stable order. */
    public static Map<String, String> getColumns(IDataEntityType type) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (type instanceof DataEntityType) {
            ((DataEntityType) type).getProperties().forEach((name, p) -> columns.put(name, p.getColumn()));
            return columns;
        }
        for (FieldInfo field : DB.getFieldInfo(DBRoute.meta, type.getAlias())) {
            String key = field.getFieldName().toLowerCase();
            columns.put(key.length() > 1 && key.startsWith("f") ? key.substring(1) : key, field.getFieldName());
        }
        return columns;
    }

    /** The column of a property (name matched without case), or the name itself when there is none. */
    public static String getColumn(Map<String, String> columns, String property) {
        for (Map.Entry<String, String> e : columns.entrySet()) {
            if (e.getKey().equalsIgnoreCase(property)) {
                return e.getValue();
            }
        }
        return property;
    }

    /** A value read from a table as String (a CLOB as its text), long (NULL as 0) or Timestamp. */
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
        if (target == long.class) {
            return value == null ? 0L : ((Number) value).longValue();
        }
        if (value == null) {
            return null;
        }
        if (target == String.class) {
            return value.toString();
        }
        return value instanceof Timestamp ? value : new Timestamp(((Date) value).getTime());
    }
}
