/*
 * Stand-in for the platform's kd.bos.form.control.DataModelDesigner: the data-model designer. It keeps the
 * content it was opened with (the map form of the model: "dmmeta" with its packages, tables and diagram) as
 * the user edits it - setTableInfo replaces the TableAp map whose Id matches, setProperty sets an item's
 * property - and fires the user's bar clicks, table clicks ({table, fields} taken from the content), clicks
 * and property events to its listeners. The console shows its packages, references, diagrams and tables.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormView;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.control.events.datamodel.TableClickEvent;
import kd.bos.form.control.events.datamodel.TableClickListener;

public class DataModelDesigner extends Control {
    private static final String COLUMNS = "Columns";
    private static final String INDEXS = "Indexs";
    private static final String PRIMARY_KEY = "DMPrimaryKey";
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    private final List<TableClickListener> tableClickListeners = new ArrayList<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final Set<String> hiddenBarItems = new LinkedHashSet<>();
    private final Map<String, Object> aliases = new LinkedHashMap<>();
    private Map<String, Object> content;

    public void addBarListener(DesignerBarListener listener) {
        barListeners.add(listener);
    }

    public void addTableClickListeners(TableClickListener listener) {
        tableClickListeners.add(listener);
    }

    public void addPropertyListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    public void setDesignerBarVisible(boolean visible, String... itemKeys) {
        for (String itemKey : itemKeys) {
            if (visible) {
                hiddenBarItems.remove(itemKey);
            } else {
                hiddenBarItems.add(itemKey);
            }
        }
        print("[designer] bar " + (visible ? "shown: " : "hidden: ") + String.join(", ", itemKeys));
    }

    /** Shows the model: the designer keeps (a copy of) the content map. */
    @SuppressWarnings("unchecked")
    public void open(Map<String, Object> designMeta) {
        content = designMeta == null ? null : (Map<String, Object>) copy(designMeta);
        aliases.clear();
    }

    /** The content as edited. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getContent() {
        return content == null ? null : (Map<String, Object>) copy(content);
    }

    /** Replaces the table whose Id is the returned table's Id: {table, fields}; null (table form cancelled) keeps it. */
    @SuppressWarnings("unchecked")
    public void setTableInfo(Map<String, Object> tableInfo) {
        if (tableInfo == null) {
            return;
        }
        Map<String, Object> table = (Map<String, Object>) tableInfo.get("table");
        Map<String, Object> old = table == null ? null : findItem(content, (String) table.get("Id"));
        if (old == null) {
            throw new IllegalArgumentException("the designer has no table " + (table == null ? null : table.get("Id")));
        }
        List<Object> columns = new ArrayList<>();
        List<Object> indexs = new ArrayList<>();
        Object primaryKey = null;
        for (Object field : (List<Object>) tableInfo.getOrDefault("fields", new ArrayList<>())) {
            Object type = ((Map<String, Object>) field).get("_Type_");
            if ("ColumnAp".equals(type)) {
                columns.add(copy(field));
            } else if ("IndexAp".equals(type)) {
                indexs.add(copy(field));
            } else if ("PrimaryKeyAp".equals(type)) {
                primaryKey = copy(field);
            }
        }
        old.clear();
        old.putAll((Map<String, Object>) copy(table));
        old.remove(COLUMNS);
        old.remove(INDEXS);
        old.remove(PRIMARY_KEY);
        if (!columns.isEmpty()) {
            old.put(COLUMNS, columns);
        }
        if (!indexs.isEmpty()) {
            old.put(INDEXS, indexs);
        }
        if (primaryKey != null) {
            old.put(PRIMARY_KEY, primaryKey);
        }
        print("[designer] table " + old.get("TableName") + " updated: " + columns.size() + " columns, " + indexs.size()
                + " indexes" + (primaryKey == null ? "" : ", primary key " + ((Map<String, Object>) primaryKey).get("Pk")));
    }

    /** Sets a property of an item: {itemId, propertyName, value, metaType|metatype, alias?}. */
    public void setProperty(Map<String, Object> property) {
        String itemId = (String) property.get("itemId");
        String propertyName = (String) property.get("propertyName");
        Map<String, Object> item = findItem(content, itemId);
        if (item == null) {
            print("[designer] no item " + itemId + " for property " + propertyName);
            return;
        }
        item.put(propertyName, copy(property.get("value")));
        String text = "[designer] " + itemId + "." + propertyName + " = " + property.get("value");
        if (property.containsKey("alias")) {
            aliases.put(itemId + "." + propertyName, property.get("alias"));
            text += " (shown as " + property.get("alias") + ")";
        }
        print(text);
    }

    /** The other data models the designer offers: [{id: name}]. */
    public void setDataModel(List<Map<String, Object>> models) {
        print("[designer] data models: " + (models == null ? new ArrayList<>() : models));
    }

    /** The user clicked a bar item (a hidden one can't be clicked). */
    public void clickBar(String itemKey) {
        if (hiddenBarItems.contains(itemKey)) {
            throw new IllegalStateException("the designer's bar item " + itemKey + " is hidden");
        }
        DesignerBarEvent event = new DesignerBarEvent(this, itemKey);
        for (DesignerBarListener listener : new ArrayList<>(barListeners)) {
            listener.designerBarClick(event);
        }
    }

    /** The user opened a table, named by its Id, Key or TableName. */
    public void clickTable(String name) {
        Map<String, Object> table = findTable(name);
        if (table == null) {
            throw new IllegalArgumentException("the designer has no table " + name);
        }
        TableClickEvent event = new TableClickEvent(this, (String) table.get("Id"), (String) table.get("TableName"), tableParam(table));
        for (TableClickListener listener : new ArrayList<>(tableClickListeners)) {
            listener.tableClick(event);
        }
    }

    /** The user opened the editor of an item's property (alias: the designer asks for the display text). */
    public void clickProperty(String itemId, String propertyName, String formId, String metaType, boolean alias) {
        Map<String, Object> item = findItem(content, itemId);
        if (item == null) {
            throw new IllegalArgumentException("the designer has no item " + itemId);
        }
        Object value = copy(item.get(propertyName));
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formId", formId);
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("form", form);
        param.put("value", value);
        param.put("context", context(item, value));
        PropertyEvent event = new PropertyEvent(this, itemId, propertyName, metaType, param);
        for (PropertyListener listener : new ArrayList<>(propertyListeners)) {
            if (alias) {
                listener.getPropertyAlias(event);
            } else {
                listener.click(event);
            }
        }
    }

    /** The items of the table a property value refers to (RelTableId/TableId), else of the item's own table. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> context(Map<String, Object> item, Object value) {
        Map<String, Object> table = null;
        if (value instanceof Map) {
            Object tableId = ((Map<String, Object>) value).get("RelTableId");
            if (tableId == null) {
                tableId = ((Map<String, Object>) value).get("TableId");
            }
            table = tableId == null ? null : findItem(content, tableId.toString());
        }
        if (table == null) {
            for (Map<String, Object> candidate : tables()) {
                if (candidate == item || findItem(candidate, (String) item.get("Id")) != null) {
                    table = candidate;
                }
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        if (table != null) {
            Map<String, Object> param = tableParam(table);
            Map<String, Object> tableItem = (Map<String, Object>) param.get("table");
            tableItem.put("_Type_", "TableAp");
            items.add(tableItem);
            items.addAll((List<Map<String, Object>>) param.get("fields"));
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> tableParam(Map<String, Object> table) {
        Map<String, Object> tableItem = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : table.entrySet()) {
            if (!COLUMNS.equals(entry.getKey()) && !INDEXS.equals(entry.getKey()) && !PRIMARY_KEY.equals(entry.getKey())) {
                tableItem.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        addFields(fields, table.get(COLUMNS), "ColumnAp");
        addFields(fields, table.get(INDEXS), "IndexAp");
        if (table.get(PRIMARY_KEY) instanceof Map) {
            Map<String, Object> primaryKey = (Map<String, Object>) copy(table.get(PRIMARY_KEY));
            primaryKey.putIfAbsent("_Type_", "PrimaryKeyAp");
            fields.add(primaryKey);
        }
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("table", tableItem);
        param.put("fields", fields);
        return param;
    }

    @SuppressWarnings("unchecked")
    private void addFields(List<Map<String, Object>> fields, Object list, String type) {
        if (list instanceof List) {
            for (Object field : (List<Object>) list) {
                Map<String, Object> map = (Map<String, Object>) copy(field);
                map.putIfAbsent("_Type_", type);
                fields.add(map);
            }
        }
    }

    private Map<String, Object> findTable(String name) {
        for (Map<String, Object> table : tables()) {
            if (name.equals(table.get("Id")) || name.equalsIgnoreCase(String.valueOf(table.get("Key")))
                    || name.equalsIgnoreCase(String.valueOf(table.get("TableName")))) {
                return table;
            }
        }
        return null;
    }

    /** Every TableAp map of the content. */
    private List<Map<String, Object>> tables() {
        List<Map<String, Object>> tables = new ArrayList<>();
        collectTables(content, tables);
        return tables;
    }

    @SuppressWarnings("unchecked")
    private static void collectTables(Object node, List<Map<String, Object>> tables) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            if ("TableAp".equals(map.get("_Type_"))) {
                tables.add(map);
                return;
            }
            for (Object value : map.values()) {
                collectTables(value, tables);
            }
        } else if (node instanceof List) {
            for (Object value : (List<Object>) node) {
                collectTables(value, tables);
            }
        }
    }

    /** The first map below node (or node itself) whose "Id" is id. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> findItem(Object node, String id) {
        if (id == null) {
            return null;
        }
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            if (id.equals(map.get("Id"))) {
                return map;
            }
            for (Object value : map.values()) {
                Map<String, Object> found = findItem(value, id);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof List) {
            for (Object value : (List<Object>) node) {
                Map<String, Object> found = findItem(value, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    private void print(String line) {
        if (view instanceof FormView) {
            ((FormView) view).print(line);
        }
    }

    /**
     * One line per package, reference or diagram: its key, name and id; a reference's tables and columns, a
     * diagram's package and the tables and references drawn in it.
     */
    @SuppressWarnings("unchecked")
    private void renderItems(StringBuilder out, String kind, Object items) {
        if (!(items instanceof List)) {
            return;
        }
        for (Object item : (List<Object>) items) {
            Map<String, Object> map = (Map<String, Object>) item;
            out.append("  ").append(kind).append(' ').append(map.get("Key")).append("  ").append(text(map.get("Name")))
                    .append("  id ").append(map.get("Id"));
            if ("reference".equals(kind)) {
                out.append("  ").append(node(map.get("RelStart"))).append(" -> ").append(node(map.get("RelEnd")));
            } else if ("diagram".equals(kind)) {
                out.append("  in ").append(map.get("ParentId"));
                symbols(out, "tables", map.get("TableSymbolAps"), "TableId", "TableName");
                symbols(out, "references", map.get("ReferenceSymbolAps"), "RelationShipSymbol", "Key");
            }
            out.append('\n');
            if ("package".equals(kind)) {
                renderItems(out, "reference", map.get("RelationshipAps"));
            }
        }
    }

    /** The table and columns of a reference end: TABLE(COLUMN, ...). */
    @SuppressWarnings("unchecked")
    private String node(Object node) {
        if (!(node instanceof Map)) {
            return "?";
        }
        Map<String, Object> table = findItem(content, (String) ((Map<String, Object>) node).get("RelTableId"));
        List<String> columns = new ArrayList<>();
        for (Object ref : (List<Object>) ((Map<String, Object>) node).getOrDefault("ColumnIds", new ArrayList<>())) {
            Map<String, Object> column = findItem(table, (String) ((Map<String, Object>) ref).get("DMRefId"));
            columns.add(column == null ? "?" : String.valueOf(column.get("ColumnName")));
        }
        return (table == null ? "?" : table.get("TableName")) + "(" + String.join(", ", columns) + ")";
    }

    /** The names of the items a diagram's symbols draw (a symbol names its item by idKey, or a map holding it). */
    @SuppressWarnings("unchecked")
    private void symbols(StringBuilder out, String label, Object symbols, String idKey, String nameKey) {
        if (symbols instanceof List && !((List<Object>) symbols).isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Object symbol : (List<Object>) symbols) {
                Object id = ((Map<String, Object>) symbol).get(idKey);
                if (id instanceof Map) {
                    id = ((Map<String, Object>) id).get("RelationShipId");
                }
                Map<String, Object> drawn = id == null ? null : findItem(content, id.toString());
                names.add(drawn == null ? "?" : String.valueOf(drawn.get(nameKey)));
            }
            out.append("  ").append(label).append(": ").append(String.join(", ", names));
        }
    }

    /** The text of a name: the default language of a locale map, or the value itself. */
    private static Object text(Object name) {
        return name instanceof Map ? ((Map<?, ?>) name).get("zh_CN") : name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(StringBuilder out) {
        out.append("designer ").append(key).append(':');
        if (content == null) {
            out.append(" (no model)\n");
            return;
        }
        Object dmmeta = content.get("dmmeta");
        if (dmmeta instanceof Map) {
            out.append(" model ").append(((Map<String, Object>) dmmeta).get("Number"));
        }
        if (!hiddenBarItems.isEmpty()) {
            out.append("  (bar hidden: ").append(String.join(", ", hiddenBarItems)).append(')');
        }
        out.append('\n');
        if (dmmeta instanceof Map) {
            Map<String, Object> meta = (Map<String, Object>) dmmeta;
            renderItems(out, "package", meta.get("PackageAps"));
            Object diagrams = meta.get("DiagramMetadata");
            renderItems(out, "diagram", diagrams instanceof Map ? ((Map<String, Object>) diagrams).get("PhysicalDiagramAps") : null);
        }
        for (Map<String, Object> table : tables()) {
            out.append("  table ").append(table.get("Key")).append("  ").append(table.get("TableName"))
                    .append("  ").append(text(table.get("Name"))).append("  id ").append(table.get("Id"));
            Object columns = table.get(COLUMNS);
            out.append("  columns: ");
            if (columns instanceof List) {
                List<String> names = new ArrayList<>();
                for (Object column : (List<Object>) columns) {
                    names.add(String.valueOf(((Map<String, Object>) column).get("ColumnName")));
                }
                out.append(String.join(", ", names));
            }
            out.append('\n');
        }
        for (Map.Entry<String, Object> alias : aliases.entrySet()) {
            out.append("  alias ").append(alias.getKey()).append(" = ").append(alias.getValue()).append('\n');
        }
    }
}
