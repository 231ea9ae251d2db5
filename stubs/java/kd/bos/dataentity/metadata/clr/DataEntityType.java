/*
 * Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityType: the type of a data entity
 * class, read from its @DataEntityTypeAttribute (name, table) and the @SimplePropertyAttribute of its
 * getters (property = getter name without get/is, first letter lower-cased; column = alias).
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> type;
    private final String name;
    private final String alias;
    private final Map<String, Property> properties = new TreeMap<>();
    private Property primaryKey;

    /** One stored property: its getter on the class and its column. */
    public static class Property {
        private final String name;
        private final String column;
        private final Method getter;

        Property(String name, String column, Method getter) {
            this.name = name;
            this.column = column;
            this.getter = getter;
        }

        public String getColumn() {
            return column;
        }

        public Object getValue(Object entity) {
            try {
                return getter.invoke(entity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + name + ": " + e, e);
            }
        }
    }

    public DataEntityType(Class<?> type) {
        this.type = type;
        DataEntityTypeAttribute attr = type.getAnnotation(DataEntityTypeAttribute.class);
        this.name = attr != null && !attr.name().isEmpty() ? attr.name() : type.getSimpleName();
        this.alias = attr != null && !attr.tableName().isEmpty() ? attr.tableName() : null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method declared : c.getDeclaredMethods()) {
                SimplePropertyAttribute prop = declared.getAnnotation(SimplePropertyAttribute.class);
                if (prop == null || declared.getParameterCount() != 0) {
                    continue;
                }
                String suffix = declared.getName().startsWith("get") ? declared.getName().substring(3)
                    : declared.getName().startsWith("is") ? declared.getName().substring(2) : declared.getName();
                String propName = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
                if (properties.containsKey(propName)) {
                    continue;
                }
                try {
                    Property property = new Property(propName, prop.alias().isEmpty() ? propName : prop.alias(),
                        type.getMethod(declared.getName()));
                    properties.put(propName, property);
                    if (prop.isPrimaryKey()) {
                        primaryKey = property;
                    }
                } catch (NoSuchMethodException e) {
                    // a getter that is not public is not stored
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The table. */
    public String getAlias() {
        return alias;
    }

    /** property name -> property. */
    public Map<String, Property> getProperties() {
        return properties;
    }

    public Property getPrimaryKey() {
        return primaryKey;
    }

    public Object createInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
        }
    }
}
