/*
 * Form plugin that lets the user pick tables from a database route. The grid is filled with every
 * table of the route given by the dbRoute parameter, and the chosen names are kept as a JSON
 * string list in the page cache under selectTables. Row clicks on the grid and removals from the
 * F7 selected list both rewrite that cached list and keep the grid selection and the list in step.
 * Rows must be loaded in afterCreateNewData before afterBindData restores an earlier selection
 * from the selectTables parameter. The OK button returns the cached string to the parent view.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/**
 * 表单插件 TablesSelectPlugin
 *
 */
public class TablesSelectPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, RowClickEventListener {
    private static final String OK = "btnok";
    private static final String CANCEL = "btncancel";
    private static final String TABLENAME = "tablename";
    private static final String ENTRYENTITY = "entryentity";

    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String DBROUTE = "dbRoute";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TEXT = "text";
    private static final String SELECT_TABLES = "selectTables";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener here; both the single-remove and remove-all
        // events of the selected list go to RemoveClick.
        this.addClickListeners(OK);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        F7SelectedList f7SelectedList = this.getView().getControl(F7SELECTEDLISTAP);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String dbRoute = (String) this.getView().getFormShowParameter().getCustomParam(DBROUTE);
        List<String> tableList = DB.getTables(new DBRoute(dbRoute));
        if (tableList != null) {
            this.getModel().getDataEntity(true);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Existing rows are cleared first so the grid holds exactly the route's tables; a null
            // table list leaves the grid untouched.
            entryEntity.clear();
            EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(ENTRYENTITY);
            for (String tableName : tableList) {
                DynamicObject row = new DynamicObject(entryType);
                row.set(TABLENAME, tableName);
                entryEntity.add(row);
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String selectTableStr = (String) this.getView().getFormShowParameter()
                .getCustomParam(SELECT_TABLES);
        if (StringUtil.isNotBlank(selectTableStr)) {
            List<String> selectTables = SerializationUtils.fromJsonStringToList(selectTableStr, String.class);
            List<Integer> rows = new ArrayList<>(10);
            // Names with no matching row are skipped for selection, but all names, matched or not,
            // still go to the selected list and the cache.
            for (String selectTable : selectTables) {
                int rowIndex = findRow(selectTable);
                if (rowIndex >= 0) {
                    rows.add(rowIndex);
                }
            }
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            entryGrid.selectRows(selectRows, 0);
            //设置列表中的值
            addItems(selectTables);
            // The incoming string is cached as is, so OK returns it unchanged if the user makes no
            // edits.
            this.getPageCache().put(SELECT_TABLES, selectTableStr);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case OK:
                // Returns whatever string the cache holds, as last written by afterBindData,
                // entryRowClick or RemoveClick.
                String selectedTableStr = this.getPageCache().get(SELECT_TABLES);
                Map<String, Object> map = new HashMap<>(16);
                map.put(SELECT_TABLES, selectedTableStr);
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            case CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }



    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The cached list is rebuilt from the grid's whole current selection rather than from the
        // clicked row alone.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null) {
            List<String> currSelectTables = new ArrayList<>(10);
            for (int i = 0; i < selectRows.length; i++) {
                String tableName = (String) this.getModel().getValue(TABLENAME, selectRows[i]);
                currSelectTables.add(tableName);
            }
            this.addItems(currSelectTables);
            this.getPageCache().put(SELECT_TABLES, SerializationUtils.toJsonString(currSelectTables));
        } else {
            // When the grid reports no selection array, every cached name is removed from the
            // selected list and the cache is reset to an empty JSON list.
            List<String> selectedTables = getSelectedTables();
            F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
            for (String value : selectedTables) {
                f7SelectedList.removeItem(value);
            }
            this.getPageCache().put(SELECT_TABLES, SerializationUtils.toJsonString(new ArrayList<>(0)));
        }
    }

    public void RemoveClick(F7SelectedListRemoveEvent event) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // A non-null parameter is a single item removal carrying the table name; a null parameter
        // is handled as removing everything.
        if (event.getParam() != null) {
            String tableName = (String) event.getParam();
            int[] selectRows = entryGrid.getSelectRows();
            List<String> selectedTables = getSelectedTables();
            int rowIndex = 0;
            // rowIndex ends at the first case-insensitive match, or at the row count when none
            // matches.
            for (DynamicObject row : entryEntity) {
                String table = (String) row.get(TABLENAME);
                if(table.equalsIgnoreCase(tableName)) {
                    selectedTables.remove(table);
                    break;
                }
                rowIndex++;
            }
            if (selectRows != null) {
                int finalRowIndex = rowIndex;
                List<Integer> list = new ArrayList<>(10);
                // Example: selected rows [0, 2, 5] and the removed table on row 2 give [0, 5];
                // with no match rowIndex equals the row count, which no selected row index
                // reaches, so nothing is dropped.
                Arrays.stream(selectRows).forEach(selectRow -> {
                    if(selectRow != finalRowIndex) {
                        list.add(selectRow);
                    }
                });
                int[] newRows = list.stream().mapToInt(Integer::intValue).toArray();
                entryGrid.selectRows(newRows, 0);
            }
            this.getPageCache().put(SELECT_TABLES, SerializationUtils.toJsonString(selectedTables));
        } else {
            // Clears both the grid selection and the cached list.
            entryGrid.selectRows(new int[0], 0);
            this.getPageCache().put(SELECT_TABLES, SerializationUtils.toJsonString(new ArrayList<>(0)));
        }
    }

    /**
     * Returns the index of the first row whose table name matches ignoring case, else -1. Example:
     * rows a, b, c with B give 1; with z the loop runs to 3, equal to the size, so the result is
     * -1.
     */
    private int findRow(String selectTable) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int rowIndex = 0;
        for (DynamicObject row : entryEntity) {
            String table = (String) row.get(TABLENAME);
            if(table.equalsIgnoreCase(selectTable)) {
                break;
            }
            rowIndex++;
        }
        return rowIndex < entryEntity.size() ? rowIndex : -1;
    }

    private List<String> getSelectedTables() {
        String selectedTableStr = this.getPageCache().get(SELECT_TABLES);
        // Falls back to an empty list when nothing is cached, so callers can iterate without a
        // null check.
        List<String> selectedTables = new ArrayList<>(1);
        if (StringUtil.isNotBlank(selectedTableStr)) {
            selectedTables = SerializationUtils.fromJsonStringToList(selectedTableStr, String.class);
        }
        return selectedTables;
    }

    private void addItems(List<String> selectTables) {
        // Each table name is used as both the value and the display text of its item.
        List<ValueTextItem> listValue = new ArrayList<>(selectTables.size());
        for (String table: selectTables) {
            listValue.add(new ValueTextItem(table, table));
        }
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        f7SelectedList.addItems(listValue);
    }
}
