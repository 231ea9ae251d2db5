/*
 * Stand-in for the platform's serializer core (kd.bos.dataentity.serialization): the one reflection-based
 * mechanism behind DcJsonSerializer, DcxmlSerializer and MetadataSerializer. Driven by the property annotations
 * (SimplePropertyAttribute, ComplexPropertyAttribute, CollectionPropertyAttribute) it turns an object into a map
 * - "_Type_" = simple class name, one key per property, values equal to a new instance's left out - and back,
 * and writes/reads the same tree as XML (element = type or property name, text = simple value).
 */
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public final class DataEntitySerializer {
    private static final String TYPE_KEY = "_Type_";

    private enum Kind { SIMPLE, COMPLEX, COLLECTION }

    /** One serialized property of a class: its key, kind, getter and (optional) setter. */
    private static final class Prop {
        final String name;
        final Kind kind;
        final Method getter;
        final Method setter;
        final Class<?> itemType;

        Prop(String name, Kind kind, Method getter, Method setter, Class<?> itemType) {
            this.name = name;
            this.kind = kind;
            this.getter = getter;
            this.setter = setter;
            this.itemType = itemType;
        }

        Class<?> getType() {
            return getter.getReturnType();
        }
    }

    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> DEFAULTS = new ConcurrentHashMap<>();

    private DataEntitySerializer() {
    }

    /** The serialized properties of a class by key, superclass properties first. */
    private static Map<String, Prop> getProperties(Class<?> cls) {
        return PROPS.computeIfAbsent(cls, DataEntitySerializer::readProperties);
    }

    private static Map<String, Prop> readProperties(Class<?> cls) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        Map<String, Prop> props = new LinkedHashMap<>();
        for (Class<?> c : chain) {
            Method[] methods = c.getDeclaredMethods();
            java.util.Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                if (m.getParameterCount() != 0 || !Modifier.isPublic(m.getModifiers()) || m.isBridge()) {
                    continue;
                }
                String base = m.getName().startsWith("get") ? m.getName().substring(3)
                        : m.getName().startsWith("is") ? m.getName().substring(2) : m.getName();
                SimplePropertyAttribute simple = m.getAnnotation(SimplePropertyAttribute.class);
                ComplexPropertyAttribute complex = m.getAnnotation(ComplexPropertyAttribute.class);
                CollectionPropertyAttribute coll = m.getAnnotation(CollectionPropertyAttribute.class);
                Prop prop;
                if (simple != null) {
                    prop = new Prop(nameOr(simple.name(), base), Kind.SIMPLE, m, findSetter(cls, base, m.getReturnType()), null);
                } else if (complex != null) {
                    prop = new Prop(nameOr(complex.name(), base), Kind.COMPLEX, m, findSetter(cls, base, m.getReturnType()), null);
                } else if (coll != null) {
                    prop = new Prop(nameOr(coll.name(), base), Kind.COLLECTION, m, findSetter(cls, base, m.getReturnType()),
                            coll.collectionItemPropertyType());
                } else {
                    continue;
                }
                props.remove(prop.name);
                props.put(prop.name, prop);
            }
        }
        return props;
    }

    private static String nameOr(String name, String base) {
        return name == null || name.isEmpty() ? base : name;
    }

    private static Method findSetter(Class<?> cls, String base, Class<?> type) {
        try {
            return cls.getMethod("set" + base, type);
        } catch (NoSuchMethodException e) {
            for (Method m : cls.getMethods()) {
                if (m.getName().equals("set" + base) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(type)) {
                    return m;
                }
            }
            return null;
        }
    }

    private static Object defaultInstance(Class<?> cls) {
        return DEFAULTS.computeIfAbsent(cls, DataEntitySerializer::newInstance);
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create an instance of " + cls.getName() + ": " + e, e);
        }
    }

    private static Object get(Prop p, Object obj) {
        try {
            return p.getter.invoke(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + p.name + " of " + obj.getClass().getSimpleName() + ": " + e, e);
        }
    }

    private static void set(Prop p, Object obj, Object value) {
        try {
            p.setter.invoke(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set " + p.name + " of " + obj.getClass().getSimpleName() + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- object <-> map

    /** The map form of an object: _Type_ first, then every property that differs from a new instance. */
    public static Map<String, Object> toMap(Object obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, obj.getClass().getSimpleName());
        Object def = defaultInstance(obj.getClass());
        for (Prop p : getProperties(obj.getClass()).values()) {
            Object value = get(p, obj);
            if (value == null) {
                continue;
            }
            switch (p.kind) {
                case COLLECTION:
                    if (((Collection<?>) value).isEmpty()) {
                        continue;
                    }
                    List<Object> items = new ArrayList<>();
                    for (Object item : (Collection<?>) value) {
                        items.add(toMap(item));
                    }
                    map.put(p.name, items);
                    break;
                case COMPLEX:
                    map.put(p.name, toMap(value));
                    break;
                default:
                    Object mapValue = simpleToMapValue(value);
                    if (Objects.equals(value, get(p, def)) || (mapValue instanceof Map && ((Map<?, ?>) mapValue).isEmpty())) {
                        continue;
                    }
                    map.put(p.name, mapValue);
            }
        }
        return map;
    }

    private static Object simpleToMapValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof LocaleString) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((LocaleString) value).forEach((k, v) -> {
                if (v != null) {
                    m.put(k, v);
                }
            });
            return m;
        }
        return value;
    }

    /**
     * Builds the object of a map form. The class comes from _Type_ through the resolver (or the type of base /
     * the declared type when _Type_ is missing); base, when given, is filled instead of a new instance.
     */
    public static Object fromMap(Map<String, ?> map, Object base, Function<String, Class<?>> types) {
        return fromMap(map, base, null, types);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromMap(Map<String, ?> map, Object base, Class<?> declared, Function<String, Class<?>> types) {
        if (map == null) {
            return base;
        }
        Object typeName = map.get(TYPE_KEY);
        Class<?> cls;
        if (typeName != null) {
            cls = types.apply(typeName.toString());
        } else if (base != null) {
            cls = base.getClass();
        } else if (declared != null && !Modifier.isAbstract(declared.getModifiers()) && declared != Object.class) {
            cls = declared;
        } else {
            throw new IllegalArgumentException("no _Type_ in " + map.keySet());
        }
        Object obj = base != null && cls.isInstance(base) ? base : newInstance(cls);
        for (Prop p : getProperties(cls).values()) {
            if (!map.containsKey(p.name)) {
                continue;
            }
            Object value = map.get(p.name);
            switch (p.kind) {
                case COLLECTION: {
                    List<Object> items = new ArrayList<>();
                    if (value instanceof Collection) {
                        for (Object item : (Collection<?>) value) {
                            items.add(fromMap((Map<String, ?>) item, null, p.itemType, types));
                        }
                    }
                    Object current = get(p, obj);
                    if (current instanceof Collection) {
                        ((Collection) current).clear();
                        ((Collection) current).addAll(items);
                    } else if (p.setter != null) {
                        set(p, obj, items);
                    }
                    break;
                }
                case COMPLEX:
                    if (p.setter != null) {
                        set(p, obj, value instanceof Map ? fromMap((Map<String, ?>) value, null, p.getType(), types) : null);
                    }
                    break;
                default:
                    if (p.setter != null) {
                        set(p, obj, convert(value, p.getter.getReturnType()));
                    }
            }
        }
        return obj;
    }

    /** A simple value from its map, JSON or XML form (numbers, texts, booleans, dates as millis, locale maps). */
    private static Object convert(Object v, Class<?> type) {
        if (type == null || type == Object.class) {
            return v;
        }
        boolean blank = v == null || (v instanceof String && ((String) v).trim().isEmpty());
        if (type == String.class) {
            return v == null ? null : v.toString();
        }
        if (type == int.class || type == Integer.class) {
            return blank ? (type == int.class ? 0 : null) : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return blank ? (type == long.class ? 0L : null) : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (blank) {
                return type == boolean.class ? false : null;
            }
            return v instanceof Boolean ? v : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
        }
        if (Date.class.isAssignableFrom(type)) {
            if (blank) {
                return null;
            }
            return new Date(v instanceof Date ? ((Date) v).getTime()
                    : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
        }
        if (type == LocaleString.class) {
            if (v == null || v instanceof LocaleString) {
                return v;
            }
            if (v instanceof Map) {
                LocaleString ls = new LocaleString();
                ((Map<?, ?>) v).forEach((k, val) -> ls.put(String.valueOf(k), val == null ? null : val.toString()));
                return ls;
            }
            return new LocaleString(v.toString());
        }
        return v;
    }

    // ---------------------------------------------------------------- map <-> XML

    /** The XML element of a map form: element = _Type_, one child per property (lists and nested types wrapped). */
    @SuppressWarnings("unchecked")
    private static Element toXml(Map<String, Object> map) {
        Element el = DocumentHelper.createElement(String.valueOf(map.get(TYPE_KEY)));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (TYPE_KEY.equals(e.getKey()) || e.getValue() == null) {
                continue;
            }
            Element prop = el.addElement(e.getKey());
            Object value = e.getValue();
            if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    prop.add(toXml((Map<String, Object>) item));
                }
            } else if (value instanceof Map && ((Map<String, Object>) value).containsKey(TYPE_KEY)) {
                prop.add(toXml((Map<String, Object>) value));
            } else if (value instanceof Map) {
                Map<String, Object> locale = (Map<String, Object>) value;
                if (locale.size() == 1 && locale.containsKey(LocaleString.DEFAULT_LANG)) {
                    prop.setText(String.valueOf(locale.get(LocaleString.DEFAULT_LANG)));
                } else {
                    locale.forEach((k, v) -> prop.addElement(k).setText(String.valueOf(v)));
                }
            } else {
                prop.setText(String.valueOf(value));
            }
        }
        return el;
    }

    /** The map form of an XML element written by toXml; the element's class tells each property's kind. */
    private static Map<String, Object> fromXml(Element el, Function<String, Class<?>> types) {
        Class<?> cls = types.apply(el.getName());
        Map<String, Prop> props = getProperties(cls);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, el.getName());
        for (Element child : el.elements()) {
            Prop p = props.get(child.getName());
            if (p == null) {
                continue;
            }
            if (p.kind == Kind.COLLECTION) {
                List<Object> items = new ArrayList<>();
                for (Element item : child.elements()) {
                    items.add(fromXml(item, types));
                }
                map.put(p.name, items);
            } else if (p.kind == Kind.COMPLEX) {
                if (!child.elements().isEmpty()) {
                    map.put(p.name, fromXml(child.elements().get(0), types));
                }
            } else if (p.getType() == LocaleString.class && !child.elements().isEmpty()) {
                Map<String, Object> locale = new LinkedHashMap<>();
                for (Element lang : child.elements()) {
                    locale.put(lang.getName(), lang.getText());
                }
                map.put(p.name, locale);
            } else {
                map.put(p.name, child.getText());
            }
        }
        return map;
    }

    /** The XML text of an object, starting with the UTF-8 declaration. */
    public static String toXmlString(Object obj, boolean indent) {
        Document doc = DocumentHelper.createDocument(toXml(toMap(obj)));
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        if (indent) {
            format.setIndent("  ");
            format.setNewlines(true);
        }
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            writer.flush();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** The object of an XML text written by toXmlString. */
    public static Object fromXmlString(String xml, Object base, Function<String, Class<?>> types) {
        try {
            Document doc = SAXReader.createDefault().read(new StringReader(xml));
            return fromMap(fromXml(doc.getRootElement(), types), base, types);
        } catch (org.dom4j.DocumentException e) {
            throw new IllegalArgumentException("not a metadata XML: " + e.getMessage(), e);
        }
    }
}
