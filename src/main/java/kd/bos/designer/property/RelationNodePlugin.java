/*
 * Backs a dialog in which the user picks one column of a table to form a relation node. On
 * creation it rebuilds the table from the "context" parameter and offers its column names in a
 * combo on a single entry row. It also stores the table id and a name-to-id map in the page cache.
 * On OK it reads that cache back, builds a RelNode value that keeps existing ids where the old
 * value had them, returns it to the parent view and closes. So the OK handler depends on the cache
 * written during creation.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RelationNodePlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String PARAM_CONTEXT = "context";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_META_TYPE = "metaType";
    private static final String PARAM_ITEM_ID = "itemId";
    private static final String PARAM_PROPERTY_NAME = "propertyName";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TABLE = "table";
    private static final String COLUMN = "column";
    private static final String TABLE_ID = "tableId";
    private static final String COLUMN_ID_MAPPING = "columnIdMapping";
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        // Context is the flat list of typed maps consumed by buildTableAp, and value is the
        // current property value of the node being edited.
        List<Map<String, Object>> param = (List)parameter.getCustomParam(PARAM_CONTEXT);
        Map<String, Object> value = (Map)parameter.getCustomParam(PARAM_VALUE);
        TableAp tableAp = DataModelPropertyHelper.buildTableAp(param);
        initEntryEntity(tableAp, value);

    }

    /**
     * Does nothing when no table could be built, which leaves the page cache and the entry empty.
     */
    private void initEntryEntity(TableAp tableAp, Map<String, Object> value) {
        if (tableAp == null) {
            return;
        }
        getPageCache().put(TABLE_ID, tableAp.getId());
        List<ComboItem> comboItems = new ArrayList<>(tableAp.getColumns().size());
        Map<String,String> columnIdMapping = new HashMap<>(tableAp.getColumns().size());
        for (ColumnAp columnAp : tableAp.getColumns()) {
            ComboItem item = new ComboItem(new LocaleString(columnAp.getColumnName()), columnAp.getColumnName());
            comboItems.add(item);
            // If two columns share a name, the map keeps the id of the later one, while the combo
            // lists both.
            columnIdMapping.put(columnAp.getColumnName(), columnAp.getId());
        }
        ComboEdit comboEdit = getControl(COLUMN);
        comboEdit.setComboItems(comboItems);
        getPageCache().put(COLUMN_ID_MAPPING, SerializationUtils.toJsonString(columnIdMapping));
        // Exactly one row is created, and btnOk reads the chosen column from row index 0.
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getModel().setValue(TABLE, tableAp.getTableName(), rowIndex);
        if (value.get("ColumnIds") == null || ((List) value.get("ColumnIds")).isEmpty()) {
            return;
        }
        List<Map<String, Object>> columnIdList = (List)value.get("ColumnIds");
        // Only the first referenced column is used for the preselection. It is applied only when
        // the lookup of its DMRefId in this table returns a non-blank name.
        String refColumnId = (String)(columnIdList.get(0)).get("DMRefId");
        String columnName = tableAp.getColumnName(refColumnId);
        if (StringUtils.isNotBlank(columnName)) {
            this.getModel().setValue(COLUMN, columnName, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            btnOk();
        }
    }

    private void btnOk() {
        String columnName = (String)getModel().getValue(COLUMN, 0);
        if (StringUtils.isBlank(columnName)) {
            this.getView().showTipNotification(ResManager.loadKDString("字段不能为空。", "RelationStartNodePlugin_0", BOS_DATAMODEL_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        String itemId = (String)parameter.getCustomParam(PARAM_ITEM_ID);
        String propertyName = (String)parameter.getCustomParam(PARAM_PROPERTY_NAME);
        String metaType = (String)parameter.getCustomParam(PARAM_META_TYPE);
        Map<String, Object> oldValue = (Map)parameter.getCustomParam(PARAM_VALUE);

        String columnIdMapping = getPageCache().get(COLUMN_ID_MAPPING);
        Map<String, String> idMapping = SerializationUtils.fromJsonString(columnIdMapping, Map.class);

        Map<String, Object> result = new HashMap<>(4);
        result.put(PARAM_ITEM_ID, itemId);
        result.put(PARAM_PROPERTY_NAME, propertyName);
        // A blank meta type from the caller defaults to "dmmeta".
        if (StringUtils.isBlank(metaType)) {
            metaType = "dmmeta";
        }
        result.put(PARAM_META_TYPE, metaType);
        Map<String, Object> value = new HashMap<>(4);
        value.put("_Type_", "RelNode");
        // The old node id and the old first column id are reused, so editing an existing node
        // returns the same ids, and a new Uuid16 is made only where the old value has none. For
        // example, an old value {Id:"a", ColumnIds:[{Id:"b"}]} yields node "a" with column "b".
        String id = (oldValue.get("Id") == null) ? Uuid16.create().toString() : (String)oldValue.get("Id");
        Object columnIds = oldValue.get("ColumnIds");
        String columnId = null;
        if (columnIds instanceof List && !((List)columnIds).isEmpty()) {
            Map<String,Object> col = (Map)((List) columnIds).get(0);
            columnId = col.get("Id") == null ? Uuid16.create().toString() : (String)col.get("Id");
        }
        value.put("Id", id);
        value.put("RelTableId", getPageCache().get(TABLE_ID));
        List<Map<String, Object>> columns = new ArrayList<>(1);
        Map<String, Object> column = new HashMap<>(4);
        String colId = columnId == null ? Uuid16.create().toString() : columnId;
        column.put("Id", colId);
        column.put("ParentId",id);
        column.put("_Type_", "RefColumnAp");
        // The selected name is turned back into a column id through the cached map. The node
        // always carries exactly one RefColumnAp whose ParentId is the node id.
        String dMRefId = idMapping.get(columnName);
        column.put("DMRefId",dMRefId);
        columns.add(column);
        value.put("ColumnIds", columns);

        result.put(PARAM_VALUE, value);
        getView().returnDataToParent(result);
        getView().close();
    }
}
