/*
 * Stand-in for the platform's kd.bos.form.FormConfig: one form of forms.json - id, caption, plugin classes,
 * controls (key -> type), toolbar items (control -> item key -> operation key), header fields and entries
 * (key -> type) and, for a list form, its list (table, primary key column, list field -> column) - plus the
 * list form ids the designer's F7 property editors ask for (the platform's bos_listf7 and bos_list for every
 * form).
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class FormConfig {
    private final String formId;
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> items = new LinkedHashMap<>();
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    private final Map<String, String> listFields = new LinkedHashMap<>();
    private String listControl;
    private String listTable;
    private String listPk;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public Map<String, Map<String, String>> getItems() {
        return items;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, Map<String, String>> getEntries() {
        return entries;
    }

    public boolean isList() {
        return listTable != null;
    }

    public String getListControl() {
        return listControl;
    }

    public void setListControl(String listControl) {
        this.listControl = listControl;
    }

    public String getListTable() {
        return listTable;
    }

    public void setListTable(String listTable) {
        this.listTable = listTable;
    }

    public String getListPk() {
        return listPk;
    }

    public void setListPk(String listPk) {
        this.listPk = listPk;
    }

    /** list field key -> column of the list table. */
    public Map<String, String> getListFields() {
        return listFields;
    }

    public String getF7ListFormId() {
        return "bos_listf7";
    }

    public String getListFormId() {
        return "bos_list";
    }

    /** The form's data type: header fields, and one EntryType per entry. */
    public MainEntityType createEntityType() {
        MainEntityType type = new MainEntityType(formId);
        type.getFields().putAll(fields);
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            EntryType entryType = new EntryType(entry.getKey());
            entryType.getFields().putAll(entry.getValue());
            type.getAllEntities().put(entry.getKey(), entryType);
        }
        return type;
    }
}
