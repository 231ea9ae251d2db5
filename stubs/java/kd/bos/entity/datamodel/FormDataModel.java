/*
 * Stand-in for the platform's form data model (an IDataModel): one DynamicObject per form with the header
 * fields and entries of forms.json. Values are converted to the field's type (text, combo, mulcombo, int,
 * long, decimal, bool, date, basedata:<entity>); a basedata field takes a primary key and loads the row
 * through BusinessDataReader.loadFromCache; entry rows get unique ids; the entry grids' selected rows and
 * current row are kept here.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.CellStyle;

/**
 * Holds one form's data as a single DynamicObject whose header fields start at per-type defaults
 * ("" for text, 0 for numbers, false for bool, null for date and basedata) and whose entries start
 * empty. setValue finds the field's entry, converts the value to the field's type and writes it
 * into the header or the given entry row, which is the entry's current row if none is given. It
 * calls the change listener only when the value differs and no beginInit is still open without its
 * endInit. New entry rows whose id field is missing or long take ids from a counter shared by
 * every instance and starting at 100001. Per entry, the selected rows and the current row are kept
 * here and shifted down when a row above them is deleted; the current row is 0, or -1 for an empty
 * entry, until something sets it.
 */
public class FormDataModel implements IDataModel {
    private static final AtomicLong ROW_IDS = new AtomicLong(100000);
    private static final String BASEDATA = "basedata:";
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private int initLevel;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        createNewData();
    }

    /** Starts over with a header of default values and empty entries. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            dataEntity.set(field.getKey(), defaultValue(field.getValue()));
        }
        for (String entryKey : type.getAllEntities().keySet()) {
            dataEntity.set(entryKey, new DynamicObjectCollection());
        }
        currentRows.clear();
        selectedRows.clear();
    }

    /** The entry a field belongs to, or null for a header field (or an unknown key). */
    public String entryOf(String key) {
        if (type.getFields().containsKey(key)) {
            return null;
        }
        for (EntryType entryType : type.getAllEntities().values()) {
            if (entryType.getFields().containsKey(key)) {
                return entryType.getName();
            }
        }
        return null;
    }

    /** The type of a header or entry field, or null. */
    public String fieldType(String key) {
        if (type.getFields().containsKey(key)) {
            return type.getFields().get(key);
        }
        for (EntryType entryType : type.getAllEntities().values()) {
            if (entryType.getFields().containsKey(key)) {
                return entryType.getFields().get(key);
            }
        }
        return null;
    }

    public Object getValue(String key) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            checkField(key);
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    public Object getValue(String key, int row) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            checkField(key);
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    public void setValue(String key, Object value) {
        String entryKey = entryOf(key);
        setValue(key, value, entryKey == null ? 0 : getEntryCurrentRowIndex(entryKey));
    }

    public void setValue(String key, Object value, int row) {
        String entryKey = entryOf(key);
        checkField(key);
        DynamicObject target = dataEntity;
        if (entryKey != null) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            if (row < 0 || row >= rows.size()) {
                throw new IllegalArgumentException("entry " + entryKey + " has no row " + row);
            }
            target = rows.get(row);
        }
        String fieldType = fieldType(key);
        Object newValue = convert(fieldType, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (initLevel == 0 && !Objects.equals(oldValue, newValue) && changeListener != null) {
            ChangeData change = new ChangeData(oldValue, newValue);
            changeListener.accept(new PropertyChangedArgs(new FieldProp(key), new ChangeData[] {change}));
        }
    }

    public int createNewEntryRow(String entryKey) {
        int row = batchCreateNewEntryRow(entryKey, 1)[0];
        currentRows.put(entryKey, row);
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        EntryType entryType = entryType(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(entryType);
            for (Map.Entry<String, String> field : entryType.getFields().entrySet()) {
                row.set(field.getKey(), defaultValue(field.getValue()));
            }
            String idType = entryType.getFields().get("id");
            if (idType == null || "long".equals(idType)) {
                row.set("id", ROW_IDS.incrementAndGet());
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        int[] selected = getSelectRows(entryKey);
        selectedRows.put(entryKey, Arrays.stream(selected).filter(r -> r != row).map(r -> r > row ? r - 1 : r).toArray());
        int current = getEntryCurrentRowIndex(entryKey);
        currentRows.put(entryKey, current > row ? current - 1 : Math.min(current, rows.size() - 1));
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        selectedRows.remove(entryKey);
        currentRows.remove(entryKey);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        entryType(entryKey);
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    /** The rows selected in the entry's grid. */
    public int[] getSelectRows(String entryKey) {
        return selectedRows.getOrDefault(entryKey, new int[0]).clone();
    }

    /** Selects rows of the entry's grid (rows it doesn't have are left out); the focused row becomes the current row. */
    public void selectRows(String entryKey, int[] rows, int focusRow) {
        int size = getEntryRowCount(entryKey);
        selectedRows.put(entryKey, Arrays.stream(rows).filter(row -> row >= 0 && row < size).toArray());
        if (focusRow >= 0 && focusRow < size) {
            currentRows.put(entryKey, focusRow);
        }
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    private EntryType entryType(String entryKey) {
        EntryType entryType = type.getAllEntities().get(entryKey);
        if (entryType == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryKey);
        }
        return entryType;
    }

    private void checkField(String key) {
        if (fieldType(key) == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
    }

    private static Object defaultValue(String fieldType) {
        switch (baseType(fieldType)) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "basedata":
            case "date":
                return null;
            default:
                return "";
        }
    }

    private static String baseType(String fieldType) {
        return fieldType == null ? "text" : fieldType.startsWith(BASEDATA) ? "basedata" : fieldType;
    }

    /** A value as the field of this type holds it. */
    private static Object convert(String fieldType, Object value) {
        String base = baseType(fieldType);
        if (value == null) {
            return "basedata".equals(base) || "date".equals(base) || "text".equals(base) || "combo".equals(base)
                    || "mulcombo".equals(base) ? null : defaultValue(fieldType);
        }
        String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString().trim();
        switch (base) {
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "bool":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
                return value instanceof Date ? value : Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
            case "basedata":
                return value instanceof DynamicObject ? value : loadBasedata(fieldType.substring(BASEDATA.length()), value);
            default:
                return value instanceof LocaleString ? text : value.toString();
        }
    }

    /** The row of a basedata entity with this primary key (as given, else a numeric text as a long), or null. */
    private static DynamicObject loadBasedata(String entityId, Object pk) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject row = BusinessDataReader.loadFromCache(new Object[] {pk}, entityType).get(pk);
        if (row == null && pk instanceof String && ((String) pk).trim().matches("-?\\d{1,18}")) {
            Long longPk = Long.valueOf(((String) pk).trim());
            row = BusinessDataReader.loadFromCache(new Object[] {longPk}, entityType).get(longPk);
        }
        return row;
    }

    /** A row as "key=value, ..." (values that are not set are left out; basedata by name or number). */
    public static String format(DynamicObject row, List<CellStyle> styles) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            String text = text(entry.getValue());
            if (text == null || text.isEmpty()) {
                continue;
            }
            if (styles != null) {
                for (CellStyle style : styles) {
                    if (entry.getKey().equals(style.getFieldKey()) && style.getForeColor() != null) {
                        text += " (" + style.getForeColor() + ")";
                    }
                }
            }
            parts.add(entry.getKey() + "=" + text);
        }
        return String.join(", ", parts);
    }

    /** A value as the user sees it. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Object name = row.get("name") != null ? row.get("name") : row.get("number");
            return (name == null ? "" : text(name) + " ") + "#" + row.getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows";
        }
        if (value instanceof String && ((String) value).length() > 120) {
            return ((String) value).substring(0, 117).replace('\n', ' ') + "...";
        }
        return value == null ? null : value.toString();
    }
}
