/*
 * Backs the table editor dialog: it loads a table definition passed in by the opening page, shows
 * it in a base-info header and three entry grids (columns, indexes, primary key), checks edits as
 * they happen and returns the rebuilt definition on OK. On open, convertParam turns the "param"
 * custom parameter into a TableAp and the fill methods copy it into the grids. Index and primary
 * key rows refer to columns by column name in comma-joined strings. On save, getColumns(true)
 * caches a column-name-to-id map in the page cache, and getIndex and getPrimaryKey read that map
 * to turn the names back into ids, so that call must come first. Changed members are recorded per
 * table name in the opening page's cache under MODIFIEDPROP and applied as modified flags before
 * validation.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMClientMetadata;
import kd.bos.datamodel.model.validator.IValidateResult;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PDMValidator;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;
import kd.bos.designer.table.AbstractValidator;
import kd.bos.designer.table.ColumnValidator;
import kd.bos.designer.table.IndexValidator;
import kd.bos.designer.table.ValidatorResult;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.AbstractMetadataSerializer;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.mvc.SessionManager;

/**
 * 设计器-表信息
 **/
public class TablePlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 字段实体标识
     */
    private static final String COLUMN = "column";

    /**
     * 多页签标识
     */
    private static final String TAB_AP = "tabap";

    /**
     * 体实体标识
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 字段体实体标识
     */
    private static final String COLUMN_ENTRYENTITY = "columnentryentity";

    /**
     * 索引信息体实体标识
     */
    private static final String INDEX_ENTRYENTITY = "indexentryentity";

    /**
     * 主键信息体实体标识
     */
    private static final String PRIMARY_ENTRYENTITY = "primarykeyentryentity";

    /**
     * 字段标识
     */
    private static final String ID = "id";

    /**
     * 字段名称标识
     */
    private static final String NAME = "name";

    /**
     * 字段编码标识
     */
    private static final String NUMBER = "number";

    /**
     * 字段类型标识
     */
    private static final String COLUMN_TYPE = "columntype";

    /**
     * 字段长度标识
     */
    private static final String LENGTH = "length";

    /**
     * 字段精度标识
     */
    private static final String PRECISION = "precision";

    /**
     * 是否非空标识
     */
    private static final String ISNOTNULL = "isnotnull";

    /**
     * 字段默认值编码
     */
    private static final String DEFAULT = "default";

    /**
     * 字段是否主键
     */
    private static final String ISPRIMARYKEY = "isprimarykey";

    /**
     * 索引标识
     */
    private static final String INDEX_ID = "indexid";

    /**
     * 索引名称标识
     */
    private static final String INDEX_NAME = "indexname";

    /**
     * 索引编码标识
     */
    private static final String INDEX_NUMBER = "indexnumber";

    /**
     * 表名
     */
    private static final String TABLE_NAME = "tablename";

    /**
     * 是否唯一索引标识
     */
    private static final String UNIQUE = "unique";

    /**
     *  是否聚簇索引
     */
    private static final String INDEX_CLUSTER = "indexcluster";

    /**
     * 索引字段编码
     */
    private static final String INDEX_COLUMNS = "index_columns";

    /**
     * 索引字段id映射关系
     */
    private static final String REF_MAPPING = "refidmapping";

    /**
     * 索引
     */
    private static final String INDEX_CURRENT_ROW = "indexCurrentRow";

    /**
     * 主键
     */
    private static final String PRIMARYKEY_ID = "primarykeyid";

    /**
     * Primary key name field of the primary key row; on save it becomes both the PrimaryKeyAp name
     * and its pk value, and the pk value is what modified-property tracking compares against.
     */
    private static final String PRIMARYKEY_NAME = "primarykeyname";

    /**
     * Primary key number field; on save it becomes the PrimaryKeyAp key, and newEntry seeds it
     * with the same PK_n text as the name.
     */
    private static final String PRIMARYKEY_NUMBER = "primarykeynumber";

    /**
     * Comma-joined column names of the primary key, kept without leading or trailing commas, e.g.
     * "FA,FB", unlike the index column field, which edits wrap in commas.
     */
    private static final String PRIMARYKEY_COLUMNS = "primarykeycolumns";

    /**
     * 新增按钮标识
     */
    private static final String NEW_ENTRY = "newentry";

    /**
     * 当前tab页签标识
     */
    private static final String CURRENT_TAB = "currentTab";

    /**
     * 按钮确定
     */
    private static final String BTN_OK = "btnok";

    /**
     * 参数标识
     */
    private static final String PARAM = "param";

    /**
     * 模型标识
     */
    private static final String MODEL_TYPE = "PhysicalDataModel";

    /**
     * 选择字段标识
     */
    private static final String BOS_MODELASSET_COLUMN = "bos_modelasset_column";

    /**
     * 选择字段回调
     */
    private static final String COLUMN_CALL_BACK = "columnCallBack";

    /**
     * 插件标识
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    /**
     * 默认值操作标识
     */
    private static final String BOS_MODELASSET_DEFAULT = "bos_modelasset_default";

    /**
     * 默认值回调
     */
    private static final String DEFAULT_CALL_BACK = "defaultCallBack";

    /**
     * 表id缓存
     */
    private static final String TABLE_ID = "tableId";

    /**
     * 表基本信息缓存
     */
    private static final String TABLE_INFO = "tableInfo";

    /**
     * 主键映射
     */
    private static final String PRIMARY_MAPPING = "primarymapping";

    /**
     * 金蝶空间
     */
    private static final String KING_DEE = "kingdee";

    /**
     * 字段默认字段值
     */
    private static final String FFIELD = "ffield_";

    /**
     * 表信息-表标识
     */
    private static final String TABLE_NUMBER = "tablenumber";

    /**
     * 表标识-名称
     */
    private static final String TB_NAME = "tbname";

    /**
     * 表标识-描述
     */
    private static final String DESCRIPTION = "description";

    /**
     * 表标识-表名
     */
    private static final String TABLENAME = "table_name";

    /**
     * 代码编辑组
     */
    private static final String CODE_EDIT_AP = "codeeditap";

    /**
     * DDL标识
     */
    private static final String DDL = "ddl";

    /**
     * 是否聚簇主键
     */
    private static final String PRIMARY_CLUSTER = "primarycluster";

    /**
     * 索引标识
     */
    private static final String INDEX = "index";

    /**
     * 基础信息标识
     */
    private static final String BASEINFO = "baseinfo";

    /**
     * 主键标识
     */
    private static final String PRIMARY_KEY = "primarykey";

    /**
     * 删除行标识
     */
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * 字段描述
     */
    private static final String COLUMN_DESCRIPTION = "columndescription";

    /**
     * Runs before any data is created, so the page-cache entry below is already present for the
     * whole life of this page.
     */
    @Override
    public void initialize() {
        // Stores the text "false" under this page-cache key for this page only.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }


    /**
     * The tab control gets both listeners: tab switches go to tabSelected and toolbar item clicks
     * to itemClick. The "default" click key is routed to showDefaultView in click, even though
     * DEFAULT also names the default-value field.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
        tab.addItemClickListener(this);
        this.addClickListeners(BTN_OK, "default");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Marks the base-info tab as current first, so CURRENT_TAB is in the page cache before
        // itemClick or propertyChanged read it.
        this.tabSelected(new TabSelectEvent(this, BASEINFO));
        //更新字段类型下拉
        ComboEdit dataTypeEdit = this.getControl(COLUMN_TYPE);
        // Builds the column-type combo from every DataType except CLOB. BLOB and NCLOB get a
        // suffix in their caption. Each item's value is the numeric type code as a string, which
        // getColumnType later parses back with Integer.parseInt.
        DataType [] dataTypes = DataType.values();
        List<ComboItem> itemList = new ArrayList<>(10);
        // The early return inside the lambda only skips the current element, here CLOB; the stream
        // goes on with the remaining types.
        Arrays.stream(dataTypes).forEach(dataType -> {
            if (DataType.CLOB == dataType) {
                return;
            }
            String name = dataType.name();
            if (DataType.BLOB == dataType){
                name = name + "(IMAGE)";
            }
            if (DataType.NCLOB == dataType){
                name = name + "(NTEXT)";
            }
            itemList.add(new ComboItem(new LocaleString(name), String.valueOf(dataType.getValue())));
        });
        // 排序
        itemList.sort(Comparator.comparing(o -> o.getCaption().getLocaleValue()));
        // Items are sorted by caption text, so a suffixed caption such as BLOB(IMAGE) sorts where
        // plain BLOB would.
        dataTypeEdit.setComboItems(itemList);

        // Null when the page was opened without a "param" custom parameter. The form then keeps
        // only the type combo, and no base info, rows or index combo are filled.
        TableAp tableAp = this.convertParam();
        // 索引下拉设置
        this.initIndexColumn(tableAp);

        if (tableAp != null){
            // Runs before the fill steps; getIndexColumn and getPrimaryColumns read
            // tableAp.getMapItems() later to resolve column ids to names.
            tableAp.createIndex(false);
            //基础信息
            this.fillBaseInfo(tableAp);
            //字段信息
            this.fillColumnEntity(tableAp);
            //索引与主键信息
            this.fillIndexEntity(tableAp);
            // Called after fillColumnEntity, so the primary key row is added once the column rows
            // already exist.
            this.fillPrimaryKeyEntity(tableAp);
        }
    }

    /**
     * 初始化索引下拉选择字段
     * @param tableAp
     */
    private void initIndexColumn(TableAp tableAp){
        // Leaves the index-column combo untouched when there is no table or it has no columns.
        if (tableAp == null || tableAp.getColumns().isEmpty()){
            return;
        }
        List<ColumnAp> columns = tableAp.getColumns();
        this.initIndexColumn(columns);
    }

    /**
     * 初始化索引列的选择字段
     */
    private void initIndexColumn(){
        // Reads the columns from the current column grid rather than from the loaded TableAp, so
        // the index combo shows rows added, renamed or deleted since load. tabSelected calls this
        // each time the index tab is shown.
        List<ColumnAp> columns = this.getColumns();
        this.initIndexColumn(columns);
    }

    /**
     * Renames a column inside every primary key row's column list. Each token equal to the old
     * name becomes the new name, other non-blank tokens keep their order, and blank tokens are
     * dropped. Example: old FA, new FB, value "FA,FC" gives "FB,FC". The contains test is only a
     * quick filter: "FAX" passes it, but no token equals FA, so the value is rewritten unchanged.
     * The result has no outer commas.
     */
    private void changePrimaryRefColumn(String oldColumnValue, String newColumnValue){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        // Does nothing when there are no primary key rows or when either name is blank.
        if (entryEntity.isEmpty() || StringUtils.isBlank(newColumnValue) || StringUtils.isBlank(oldColumnValue)){
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            String value = (String) this.getModel().getValue(PRIMARYKEY_COLUMNS, i);
            List<String> primaryRefColumns = new ArrayList<>(10);
            if (StringUtils.isNotBlank(value) && value.contains(oldColumnValue)){
                String[] items = value.split(",");
                for (String item: items) {
                    if (StringUtils.isNotBlank(item)){
                        if (item.equals(oldColumnValue)){
                            primaryRefColumns.add(newColumnValue);
                        }else {
                            primaryRefColumns.add(item);
                        }
                    }
                }
                String v = StringUtils.join(primaryRefColumns.toArray(), ",");
                this.getModel().setValue(PRIMARYKEY_COLUMNS, v, i);
            }
        }
    }

    /**
     * Applies the same token rename to every index row, but wraps the rebuilt list in commas.
     * Example: old FA, new FB, value ",FA,FC," splits into "", "FA", "FC"; the blank token is
     * dropped and the result is ",FB,FC,".
     */
    private void changeIndexRefColumn(String  oldColumnValue, String newColumnValue){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if (entryEntity.isEmpty() || StringUtils.isBlank(newColumnValue) || StringUtils.isBlank(oldColumnValue)){
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            String value = (String) this.getModel().getValue(INDEX_COLUMNS, i);
            List<String> refColumnValue = new ArrayList<>(10);
            if (StringUtils.isNotBlank((value)) && value.contains(oldColumnValue)){
                String[] items = value.split(",");
                for (String item: items) {
                    if (StringUtils.isNotBlank(item)){
                        if (item.equals(oldColumnValue)){
                            refColumnValue.add(newColumnValue);
                        }else {
                            refColumnValue.add(item);
                        }
                    }
                }
                String v = ","+StringUtils.join(refColumnValue.toArray(), ",") + ",";
                this.getModel().setValue(INDEX_COLUMNS, v, i);
            }
        }
    }
    /**
     * Each combo item uses the column name as both caption and value, so index rows store column
     * names rather than column ids; getIndexRefColumnAps maps the names back to ids on save.
     */
    private void initIndexColumn(List<ColumnAp> columnAps){
        List<ComboItem> comboItems = new ArrayList<>(columnAps.size());
        for (ColumnAp columnAp: columnAps) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(columnAp.getColumnName()));
            comboItem.setValue(columnAp.getColumnName());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl(INDEX_COLUMNS);
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The toolbar acts on the grid of the current tab, whose entry entity key is the tab key
        // plus "entryentity"; e.g. tab "column" gives "columnentryentity". For delete, only the
        // column toolbar gets follow-up work here: deleteEntry prunes index and primary key
        // references to names no longer in the column grid.
        String key = evt.getOperationKey();
        String currentTab = this.getPageCache().get(CURRENT_TAB);
        String currentEntryEntity = currentTab + ENTRY_ENTITY;
        if (NEW_ENTRY.equals(key)) {
            this.newEntry(currentEntryEntity);
        } else if (DELETE_ENTRY.equals(key)){
            if (COLUMN.equals(evt.getItemKey())){
                this.deleteEntry();
            }
        }
    }

    /**
     * Creates a row in the given entity and seeds it. A column row gets an auto number from
     * getColumnNumber, type code "1", length 50, not-null and a fresh Uuid16 id. These values are
     * set between beginInit and endInit, the default is derived from the type, and the column grid
     * is then refreshed with updateView. Index and primary key rows get generated names and a
     * fresh id.
     */
    private void newEntry(String currentEntryEntity){
        int newEntryRow = this.getModel().createNewEntryRow(currentEntryEntity);

        if (COLUMN_ENTRYENTITY.equals(currentEntryEntity)) {
            // Row indexes are zero based, so the new row at index 2 gets suffix 3.
            String columnNumber = this.getColumnNumber(newEntryRow + 1);
            this.getModel().beginInit();
            this.getModel().setValue(NAME, columnNumber, newEntryRow);
            this.getModel().setValue(NUMBER, columnNumber, newEntryRow);
            this.getModel().setValue(COLUMN_TYPE, "1", newEntryRow);
            this.getModel().setValue(ID, Uuid16.create().toString(), newEntryRow);
            this.getModel().setValue(LENGTH, 50, newEntryRow);
            this.getModel().setValue(ISNOTNULL, true, newEntryRow);

            // Called while still in init mode and after the type is set, because
            // handleColumnDefault reads the type code from the same row.
            this.handleColumnDefault(newEntryRow);

            this.getModel().endInit();
            this.getView().updateView(COLUMN_ENTRYENTITY);
        } else if (INDEX_ENTRYENTITY.equals(currentEntryEntity)) {
            // Index rows get IDX_n as both name and number, n being the one-based row position;
            // e.g. the first index row is IDX_1. Locale.ENGLISH keeps upper-casing independent of
            // the server locale.
            String indexName = "idx_"+(newEntryRow + 1);
            this.getModel().setValue(INDEX_NAME, indexName.toUpperCase(Locale.ENGLISH), newEntryRow);
            this.getModel().setValue(INDEX_NUMBER, indexName.toUpperCase(Locale.ENGLISH), newEntryRow);
            this.getModel().setValue(INDEX_ID, Uuid16.create().toString(), newEntryRow);
        } else if (PRIMARY_ENTRYENTITY.equals(currentEntryEntity)) {
            // Primary key rows get PK_n the same way. setPrimaryEntryEntity uses this path to
            // create the first key row when a column is first flagged as primary key.
            String pkName = "pk_"+(newEntryRow + 1);
            this.getModel().setValue(PRIMARYKEY_NAME, pkName.toUpperCase(Locale.ENGLISH), newEntryRow);
            this.getModel().setValue(PRIMARYKEY_NUMBER, pkName.toUpperCase(Locale.ENGLISH), newEntryRow);
            this.getModel().setValue(PRIMARYKEY_ID, Uuid16.create().toString(), newEntryRow);
        }
    }

    /**
     * 删除字段行后移除字段中已经删除的字段
     */
    private void deleteEntry(){
        // 删除字段维护索引列及主键列
        this.checkIndexRefColumn();
        // Both passes compare against the column names left in the column grid, so they do not
        // depend on each other and can run in either order.
        this.checkPrimaryKeyRefColumn();
    }

    /**
     * 检查索引引用列是否有被删除
     * 有则删除
     */
    private void checkIndexRefColumn(){
        // 获得字段定义简要信息
        List<ColumnAp> columns = this.getColumns();
        this.checkIndexRefColumn(columns);
    }

    /**
     * 移除索引列中不存在字段中的字段
     * @param columns 所有字段
     */
    private void checkIndexRefColumn(List<ColumnAp> columns){
        // For each index row, keeps only the tokens that name a column still in the grid and
        // writes them back wrapped in commas. Example: with FA and FC left, ",FA,FB,FC," becomes
        // ",FA,FC,". When no token survives, the field is set to null but the index row itself
        // stays. Rows with a blank list are skipped.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            return;
        }
        Set<String> columnNames = new HashSet<>(columns.size());
        columns.forEach(c -> columnNames.add(c.getColumnName()));
        for (int i = 0; i < entryEntity.size(); i++) {
            String value = (String) this.getModel().getValue(INDEX_COLUMNS, i);
            List<String> newValue = new ArrayList<>(10);
            if (StringUtils.isNotBlank(value)){
                String[] items = value.split(",");
                for (String item: items) {
                    if (StringUtils.isNotBlank(item) && columnNames.contains(item)){
                        newValue.add(item);
                    }
                }
                if (!newValue.isEmpty()){
                    String comValue = ","+StringUtils.join(newValue.toArray(), ",") + ",";
                    this.getModel().setValue(INDEX_COLUMNS, comValue, i);
                }else {
                    this.getModel().setValue(INDEX_COLUMNS, null, i);
                }

            }
        }
    }
    /**
     * Only row 0 of the primary key entity is examined, matching the single key row that
     * setPrimaryEntryEntity and fillPrimaryKeyEntity maintain. Surviving names are joined again
     * without outer commas. When none survive, the whole primary key row is deleted. A blank list
     * leaves the row as it is.
     */
    private void checkPrimaryKeyRefColumn(){
        // 获得字段定义简要信息
        List<ColumnAp> columns = this.getColumns();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            return;
        }
        String primaryKeyValue = (String) this.getModel().getValue(PRIMARYKEY_COLUMNS, 0);
        if (StringUtils.isNotBlank(primaryKeyValue)){
            Set<String> columnNames = new HashSet<>(columns.size());
            columns.forEach(c -> columnNames.add(c.getColumnName()));
            List<String> newValue = new ArrayList<>(10);
            String[] items = primaryKeyValue.split(",");
            for (String item: items) {
                if (StringUtils.isNotBlank(item) && columnNames.contains(item)){
                    newValue.add(item);
                }
            }
            if (!newValue.isEmpty()){
                String comValue = StringUtils.join(newValue.toArray(), ",");
                this.getModel().setValue(PRIMARYKEY_COLUMNS, comValue, 0);
            }else {
                this.getModel().deleteEntryRow(PRIMARY_ENTRYENTITY, 0);
            }
        }
    }

    /**
     * Builds the default column number from the current ISV id. For the KING_DEE id, suffix 3
     * gives FFIELD_3; for another id, say abc, it gives FK_ABC_FFIELD_3. Upper-casing uses
     * Locale.ENGLISH, so the result does not depend on the server locale.
     */
    private String getColumnNumber(int suffix){
        String id = ISVService.getISVInfo().getId();
        String number;
        if (KING_DEE.equals(id)){
            number = FFIELD + suffix;
        }else {
            number = "fk_"+id+"_"+FFIELD + suffix;
        }
        return number.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key: OK rebuilds, validates and returns the table; the
        // "default" button opens the default-value dialog for the selected column row.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            this.btnOk();
        } else if ("default".equals(key)){
            this.showDefaultView();
        }
    }

    /**
     * Save path: rebuild the TableAp from the form, mark modified members, convert and validate,
     * then serialize and hand the result to the parent page and close. A validation error or an
     * exception from createDMO or the validator shows a notification and returns early, leaving
     * the dialog open and nothing returned.
     */
    private void btnOk(){
        TableAp tableAp = buildTableInfo();

        // Runs before createDMO, so the modified flags set on columns, indexes and the primary key
        // are already on the TableAp when it is converted and validated.
        this.updateModelModifiedStatus(tableAp);

        try {
            Table table = tableAp.createDMO();
            PDMValidator pdmValidator = new PDMValidator();
            List<PDMObject> tableList = Collections.singletonList(table);
            // The no-modified check is reported at Warn level. Since only Error items are kept
            // below, that check alone cannot stop the save.
            pdmValidator.setNoModifiedErrorLevel(MessageType.Warn);
            List<IValidateResult> resultList = pdmValidator.validate(tableList);
            // 校验，只有error时才提示
            List<ValidateResultItem> validate = new ArrayList<>();
            // Only results that are ValidateResult instances contribute items; any other
            // IValidateResult implementation is passed over.
            for (IValidateResult result: resultList
            ) {
                if (result instanceof ValidateResult){
                    validate.addAll(((ValidateResult) result).getResultItems());
                }
            }

            validate.removeIf(validateResultItem -> validateResultItem.getMessageType() != MessageType.Error);

            if (!validate.isEmpty()){
                StringBuilder message = new StringBuilder();
                // Messages are appended with no separator between them.
                validate.forEach(v -> message.append(v.getMessage()));
                this.getView().showErrorNotification(message.toString());
                return;
            }

        }catch (Exception e){
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        // After validation, createIndex(true) is called and the table itself is inserted at
        // position 0 of its own item list. The serialized "Items" list therefore starts with the
        // table entry, which the code below relies on when it takes element 0 as the table and the
        // rest as fields.
        tableAp.createIndex(true);
        List<BaseControl> items = tableAp.getItems();
        DMClientMetadata dmClientMetadata = new DMClientMetadata();
        items.add(0, tableAp);
        dmClientMetadata.setItems(items);
        // Serializes with the PhysicalDataModel type, while convertParam deserializes with
        // whatever modelType custom parameter the page was opened with.
        MetadataSerializer serializer = new MetadataSerializer(MODEL_TYPE);
        Map<String, Object> dm = serializer.serializeToMap(dmClientMetadata);
        // 获得表定义，第一个为表基本信息，其余为字段、索引及主键
        List<Object> fields = (List<Object>) dm.get("Items");

        // Returns the same {table, fields} shape that convertParam reads from "param", so the
        // parent can pass the result straight back in to reopen the editor.
        Map<String, Object> res = new LinkedHashMap<>(2);
        res.put("table", fields.get(0));
        fields.remove(0);
        // Runs after the table entry is removed, so only field entries are adjusted.
        this.handleColumnType(fields);
        res.put("fields", fields);
        this.getView().returnDataToParent(res);
        this.getView().close();
    }
    /**
     * Adds ColumnType 0 to any serialized column entry that lacks the key; putIfAbsent leaves
     * existing types alone. Entries with any other _Type_, such as indexes and the primary key,
     * are not touched.
     */
    private void handleColumnType(List<Object> fields){
        if (fields.isEmpty()){
            return;
        }

        for (Object field : fields) {
            Map<String, Object> fieldMap = (Map<String, Object>)field;
            String type = (String) fieldMap.get("_Type_");
            if ("ColumnAp".equals(type)){
                fieldMap.putIfAbsent("ColumnType", 0);
            }
        }
    }

    /**
     * Rebuilds a TableAp from the form. The id, parent id and AllowDict come from the TABLE_INFO
     * JSON cached by convertParam; everything else comes from the current model. getColumns(true)
     * runs before getIndex and getPrimaryKey because it writes the column-name-to-id map into the
     * page cache that both read. The version is stamped with the current time on every call,
     * including the DDL preview.
     */
    private TableAp buildTableInfo(){
        TableAp tableAp = new TableAp();
        // 设置父id及是否允许字典
        String tableInfoJson = this.getPageCache().get(TABLE_INFO);
        // Without cached table info, as when the page has no "param", the TableAp keeps no id or
        // parent id.
        if (StringUtils.isNotBlank(tableInfoJson)){
            Map<String, Object> oldTable = SerializationUtils.fromJsonString(tableInfoJson, Map.class);
            String parentId = (String) oldTable.get("ParentId");
            // AllowDict is applied only when present, so a missing entry keeps the TableAp
            // default.
            Boolean allowDict = (Boolean)oldTable.get("AllowDict");
            String id = (String) oldTable.get("Id");
            tableAp.setId(id);
            tableAp.setParentId(parentId);
            if (allowDict != null){
                tableAp.setAllowDict(allowDict);
            }
        }
        String tableNumber = (String) this.getModel().getValue(TABLE_NUMBER);
        String tableName = (String) this.getModel().getValue(TABLENAME);
        String name = (String) this.getModel().getValue(TB_NAME);
        String description = (String) this.getModel().getValue(DESCRIPTION);

        tableAp.setKey(tableNumber);
        tableAp.setName(new LocaleString(name));
        tableAp.setTableName(tableName);
        tableAp.setDescription(description);
        tableAp.setVersion(System.currentTimeMillis());
        // Passing true refreshes the cached "columnIdMapping" from the current grid before the
        // index and primary key lists are resolved.
        tableAp.setColumns(this.getColumns(true));
        tableAp.setIndexs(this.getIndex());
        // Passes the table name just set, so the primary key carries the same table name as the
        // table.
        tableAp.setPrimaryKey(this.getPrimaryKey(tableAp.getTableName()));
        return tableAp;
    }

    /**
     * Handles only the default-value dialog. The returned map's "value" goes into the default
     * field of the first selected column row. A null return is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (DEFAULT_CALL_BACK.equals(actionId) && e.getReturnData() != null){
            Map<String, Object> res = (Map<String, Object>) e.getReturnData();
            EntryGrid entryGrid = this.getView().getControl(COLUMN_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().setValue(DEFAULT, res.get("value"), selectRows[0]);
        }
    }

    /**
     * Variant used for the index combo and reference pruning; it does not rewrite the cached
     * column id map.
     */
    private List<ColumnAp> getColumns(){
        return getColumns(false);
    }

    /**
     * Maps each column grid row to a ColumnAp with the cached table id as parent and the column
     * number as both column name and lower-cased key; e.g. number FFIELD_1 gives key ffield_1.
     * With isCollectColumn it also caches a JSON map of column name to column id under
     * "columnIdMapping". The cache is written only when that map is non-empty, so an empty grid
     * leaves any earlier map in place.
     */
    private List<ColumnAp> getColumns(boolean isCollectColumn) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        List<ColumnAp> columns = new ArrayList<>(entryEntity.size());
        String tableId = this.getPageCache().get(TABLE_ID);
        Map<String, String> columnIdMapping = new HashMap<>(entryEntity.size());
        for (DynamicObject object: entryEntity) {
            ColumnAp columnAp = new ColumnAp();
            columnAp.setId(object.getString(ID));
            columnAp.setParentId(tableId);
            columnAp.setColumnDef(object.getString(DEFAULT));
            columnAp.setPrimaryKey(object.getBoolean(ISPRIMARYKEY));
            columnAp.setColunmType(this.getColumnType(object));
            columnAp.setNotNull(object.getBoolean(ISNOTNULL));
            columnAp.setColumnLength(object.getInt(LENGTH));
            columnAp.setColumnPrecision(object.getInt(PRECISION));
            columnAp.setName(new LocaleString(object.getString(NAME)));
            columnAp.setDescription(object.getString(COLUMN_DESCRIPTION));
            columnAp.setColumnName(object.getString(NUMBER));
            // A missing number gives a null key instead of failing in toLowerCase.
            columnAp.setKey(object.getString(NUMBER) == null ? null : object.getString(NUMBER).toLowerCase());
            columns.add(columnAp);
            if (isCollectColumn){
                columnIdMapping.put(columnAp.getColumnName(), columnAp.getId());
            }
        }
        if (!columnIdMapping.isEmpty()){
            this.getPageCache().put("columnIdMapping", SerializationUtils.toJsonString(columnIdMapping));
        }
        return columns;
    }

    /**
     * Builds one IndexAp per index row, parented to the cached table id and given the TABLENAME
     * field value as its table name. Column references come from getIndexRefColumnAps using the
     * cached name-to-id map. When an index has no column list, setIndexColumnAps is not called.
     */
    private List<IndexAp> getIndex(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        List<IndexAp> indexAps = new ArrayList<>(entryEntity.size());
        String tableId = this.getPageCache().get(TABLE_ID);
        String columnIdMappingJson = this.getPageCache().get("columnIdMapping");
        // Starts as an empty map, so with no cached mapping every referenced name is skipped in
        // getIndexRefColumnAps.
        Map<String, String> columnIdMapping = new LinkedHashMap<>(10);
        if (StringUtils.isNotBlank(columnIdMappingJson)){
            columnIdMapping = SerializationUtils.fromJsonString(columnIdMappingJson, Map.class);
        }
        for (DynamicObject object: entryEntity) {
            IndexAp indexAp = new IndexAp();
            indexAp.setId(object.getString(INDEX_ID));
            indexAp.setParentId(tableId);
            indexAp.setIndexName(object.getString(INDEX_NAME));
            indexAp.setTableName((String) this.getModel().getValue(TABLENAME));
            indexAp.setKey(object.getString(INDEX_NUMBER));
            indexAp.setName(new LocaleString(object.getString(INDEX_NAME)));
            indexAp.setCluster(object.getBoolean(INDEX_CLUSTER));
            indexAp.setUnique(object.getBoolean(UNIQUE));
            List<RefColumnAp> refColumnAps = this.getIndexRefColumnAps(object, indexAp.getId(), columnIdMapping);
            if (refColumnAps != null){
                indexAp.setIndexColumnAps(refColumnAps);
            }
            indexAps.add(indexAp);
        }
        return indexAps;
    }

    /**
     * Turns an index row's column-name list into RefColumnAps. REF_MAPPING holds the JSON map of
     * column id to ref-column id written at load, so a reference that was already there keeps its
     * id and a new one gets a fresh Uuid16. Example: ",FA,FB," is trimmed to "FA,FB"; if FA maps
     * to column id c1 and the ref map has c1 to r1, the first entry gets ref id c1 and id r1.
     * Names missing from the column map are skipped. Returns null for a blank list.
     */
    private List<RefColumnAp> getIndexRefColumnAps(DynamicObject object, String indexId, Map<String, String> columnIdMapping){
        String mapping = object.getString(REF_MAPPING);
        Map<String, String> refMapping = new HashMap<>(16);
        if (StringUtils.isNotBlank(mapping)){
            refMapping = SerializationUtils.fromJsonString(object.getString(REF_MAPPING), Map.class);
        }
        String indexRefs = object.getString(INDEX_COLUMNS);
        if (StringUtils.isBlank(indexRefs)){
            return null;
        }
        // Strips one outer comma on each side, so both the ",A,B," form written by edits and the
        // "A,B" form written by fillIndexEntity split into the same tokens.
        if (indexRefs.startsWith(",")){
            indexRefs = indexRefs.substring(1);
        }
        if (indexRefs.endsWith(",")){
            indexRefs = indexRefs.substring(0, indexRefs.length() -1);
        }
        String[] split = indexRefs.trim().split(",");

        List<RefColumnAp> refColumnApList = new ArrayList<>(split.length);
        for (String refName: split) {
            RefColumnAp refColumnAp = new RefColumnAp();
            String refColumnId = columnIdMapping.get(refName);
            if (StringUtils.isBlank(refColumnId)){
                continue;
            }
            String id = refMapping.get(refColumnId);
            refColumnAp.setRefId(refColumnId);
            refColumnAp.setId(id==null?Uuid16.create().toString():id);
            refColumnAp.setParentId(indexId);
            refColumnApList.add(refColumnAp);
        }
        return refColumnApList;
    }

    /**
     * Returns null when there is no primary key row. Each row is written into the same
     * PrimaryKeyAp, so with several rows the last row's values are the ones kept; the other row
     * handling in this form works on row 0 only.
     */
    private PrimaryKeyAp getPrimaryKey(String tableName){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            return null;
        }
        String tableId = this.getPageCache().get(TABLE_ID);
        String columnIdMappingJson = this.getPageCache().get("columnIdMapping");
        Map<String, String> columnIdMapping = new HashMap<>(16);
        if (StringUtils.isNotBlank(columnIdMappingJson)){
            columnIdMapping = SerializationUtils.fromJsonString(columnIdMappingJson, Map.class);
        }
        PrimaryKeyAp primaryKeyAp = new PrimaryKeyAp();
        for (DynamicObject object : entryEntity) {
            primaryKeyAp.setId(object.getString(PRIMARYKEY_ID));
            primaryKeyAp.setParentId(tableId);
            primaryKeyAp.setKey(object.getString(PRIMARYKEY_NUMBER));
            primaryKeyAp.setName(new LocaleString(object.getString(PRIMARYKEY_NAME)));
            // The name also goes into the pk value, which fillPrimaryKeyEntity reads back as the
            // name and updateModelModifiedStatus matches against.
            primaryKeyAp.setPk(object.getString(PRIMARYKEY_NAME));
            primaryKeyAp.setTableName(tableName);
            primaryKeyAp.setCluster(object.getBoolean(PRIMARY_CLUSTER));
            List<RefColumnAp> pkColumnList = this.getPrimaryKeyRefColumnAps(object, primaryKeyAp.getId(), columnIdMapping);
            primaryKeyAp.setPkColumnList(pkColumnList);
        }
        return primaryKeyAp;
    }

    /**
     * Does the same name-to-id conversion as for indexes, but the stored list has no outer commas
     * and PRIMARY_MAPPING holds the earlier ref-column ids. A blank list gives an empty list, not
     * null, so the primary key always gets a list set.
     */
    private List<RefColumnAp> getPrimaryKeyRefColumnAps(DynamicObject object, String primaryId, Map<String, String> columnIdMapping){
        String primaryKeyRefs = object.getString(PRIMARYKEY_COLUMNS);
        String mapping = object.getString(PRIMARY_MAPPING);
        Map<String, String> primaryMapping = new HashMap<>(16);
        if (StringUtils.isNotBlank(mapping)){
            primaryMapping = SerializationUtils.fromJsonString(mapping, Map.class);
        }
        if (StringUtils.isBlank(primaryKeyRefs)){
            return new ArrayList<>(0);
        }
        String[] split = primaryKeyRefs.trim().split(",");
        List<RefColumnAp> refColumnApList = new ArrayList<>(split.length);
        for (String s : split) {
            RefColumnAp refColumnAp = new RefColumnAp();
            String refColId = columnIdMapping.get(s);
            if (StringUtils.isBlank(refColId)){
                continue;
            }
            String id = primaryMapping.get(refColId);
            refColumnAp.setRefId(refColId);
            refColumnAp.setId(id == null ? Uuid16.create().toString() : id);
            refColumnAp.setParentId(primaryId);
            refColumnApList.add(refColumnAp);
        }
        return refColumnApList;
    }

    /**
     * Parses the combo value string back to the int type code set up in afterCreateNewData; a
     * blank or missing value makes Integer.parseInt throw NumberFormatException.
     */
    private int getColumnType(DynamicObject object){
        return Integer.parseInt(object.getString(COLUMN_TYPE));
    }

    /**
     * Column grid check: an empty grid shows a tip and fails; otherwise ColumnValidator runs over
     * name, number, type, length and precision, and any messages are shown joined by spaces.
     */
    private boolean checkColumn() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("字段不能为空。", "TablePlugin_1", BOS_DATAMODEL_PLUGIN));
            return false;
        }
        AbstractValidator validator = new ColumnValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(NAME, NUMBER, COLUMN_TYPE, LENGTH, PRECISION));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * An empty index grid passes, since indexes are optional here, unlike columns and the primary
     * key.
     */
    private boolean checkIndex(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INDEX_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            return true;
        }
        AbstractValidator validator = new IndexValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(INDEX_NAME, INDEX_NUMBER, INDEX_COLUMNS));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * A missing primary key row fails with a tip. The check reuses IndexValidator, pointed at the
     * primary key name and column fields.
     */
    private boolean checkPrimaryKey(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("主键不能为空。", "TablePlugin_16", BOS_DATAMODEL_PLUGIN));
            return false;
        }
        AbstractValidator validator = new IndexValidator(entryEntity);
        validator.setValidatorField(Arrays.asList(PRIMARYKEY_NAME, PRIMARYKEY_COLUMNS));
        ValidatorResult result = validator.validator();
        if (!result.isSuccess()) {
            this.showMessage(result);
        }
        return result.isSuccess();
    }

    /**
     * Joins all messages with a trailing space after each and shows them as a single tip
     * notification.
     */
    private void showMessage(ValidatorResult result) {
        StringBuilder builder = new StringBuilder();
        result.getMessage().forEach(message -> builder.append(message).append(" "));
        this.getView().showTipNotification(builder.toString());
    }

    /**
     * Reads the parent-supplied "param" map, which holds "table" and "fields", and caches the
     * table JSON, id and name for later use. Fields are split by _Type_ into columns, indexes and
     * the primary key, with the last PrimaryKeyAp winning if there are several. They are then
     * reassembled into a TableAp-shaped map and deserialized with a serializer for the "modelType"
     * custom parameter.
     */
    private TableAp convertParam(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = (Map<String, Object>)parameter.getCustomParam(PARAM);
        if (params == null){
            return null;
        }
        Map<String, Object> tableInfo = (Map<String, Object>)params.get("table");
        // 缓存表对象
        this.getPageCache().put(TABLE_INFO, SerializationUtils.toJsonString(tableInfo));
        // 缓存表id，作为字段、索引、主键的父id
        this.getPageCache().put(TABLE_ID, (String)tableInfo.get("Id"));
        // TABLE_ID, cached just above, is used as the parent id by getColumns, getIndex and
        // getPrimaryKey; TABLE_NAME is stored alongside it.
        this.getPageCache().put(TABLE_NAME, (String)tableInfo.get("TableName"));

        List<Map<String, Object>> columnParams = new ArrayList<>(10);
        List<Map<String, Object>> indexParams = new ArrayList<>(10);
        Map<String, Object> primaryKeyAp = null;
        // When "param" is given, its "fields" list must be present, since the loop below iterates
        // it directly.
        List<Map<String, Object>> fieldParams = (List<Map<String, Object>>)params.get("fields");
        for (Map<String, Object> map: fieldParams
        ) {
            String type = (String) map.get("_Type_");
            if ("ColumnAp".equals(type)){
                columnParams.add(map);
            }else if ("IndexAp".equals(type)) {
                indexParams.add(map);
            }else if ("PrimaryKeyAp".equals(type)){
                primaryKeyAp = map;
            }
        }
        // Only the listed table keys are copied. Empty column or index lists and a missing primary
        // key are left out of the map rather than set as empty values.
        Map<String, Object> tableParam = new HashMap<>();
        tableParam.put("_Type_", "TableAp");
        tableParam.put("TableName", tableInfo.get("TableName"));
        tableParam.put("Id", tableInfo.get("Id"));
        tableParam.put("Comment", tableInfo.get("Comment"));
        tableParam.put("Name", tableInfo.get("Name"));
        tableParam.put("Key", tableInfo.get("Key"));
        if (!columnParams.isEmpty()){
            tableParam.put("Columns", columnParams);
        }
        if (!indexParams.isEmpty()){
            tableParam.put("Indexs", indexParams);
        }
        if (primaryKeyAp != null){
            tableParam.put("DMPrimaryKey", primaryKeyAp);
        }
        String modelType = (String)parameter.getCustomParam("modelType");

        AbstractMetadataSerializer serializer = new MetadataSerializer(modelType);

        return (TableAp)serializer.deserializeFromMap(tableParam, null);
    }

    /**
     * Fills the base-info header in init mode. A blank table name is replaced by a DataModelUtils
     * default: T_TABLE for the KING_DEE ISV, otherwise T_ISV_TABLE formatted with the upper-cased
     * ISV id.
     */
    private void fillBaseInfo(TableAp tableAp){
        this.getModel().beginInit();
        this.getModel().setValue(TABLE_NUMBER, tableAp.getKey());
        if (StringUtils.isBlank(tableAp.getTableName())){
            String id = ISVService.getISVInfo().getId();

            if (KING_DEE.equals(id)){
                this.getModel().setValue(TABLENAME, DataModelUtils.T_TABLE);
            }else {
                this.getModel().setValue(TABLENAME, String.format(DataModelUtils.T_ISV_TABLE, id.toUpperCase()));
            }
        }else {
            this.getModel().setValue(TABLENAME, tableAp.getTableName());
        }
        // The header name uses the zh_CN value of the table name, while column names below use
        // getLocaleValue.
        this.getModel().setValue(TB_NAME, tableAp.getName().getLocaleValue_zh_CN());
        this.getModel().setValue(DESCRIPTION, tableAp.getDescription());
        this.getModel().endInit();
    }

    /**
     * Creates all column rows in one batch and fills them by loop position i, not by the returned
     * row indexes. It therefore expects the grid to be empty so the new rows start at index 0, as
     * it is when called from afterCreateNewData.
     */
    private void fillColumnEntity(TableAp tableAp){
        List<ColumnAp> columnList = tableAp.getColumns();
        if (columnList.isEmpty()){
            return;
        }
        int[] row = this.getModel().batchCreateNewEntryRow(COLUMN_ENTRYENTITY, columnList.size());
        this.getModel().beginInit();
        for (int i = 0; i < row.length; i++) {
            ColumnAp columnAp = columnList.get(i) ;
            this.getModel().setValue(ID, columnAp.getId(), i);
            this.getModel().setValue(NAME, columnAp.getName().getLocaleValue(), i);
            this.getModel().setValue(NUMBER, columnAp.getColumnName(), i);
            this.getModel().setValue(COLUMN_TYPE, columnAp.getColunmType(), i);
            this.getModel().setValue(LENGTH, columnAp.getColumnLength(), i);
            this.getModel().setValue(PRECISION, columnAp.getColumnPrecision(), i);
            this.getModel().setValue(ISNOTNULL, columnAp.isNotNull(), i);
            this.getModel().setValue(DEFAULT, columnAp.getColumnDef(), i);
            this.getModel().setValue(ISPRIMARYKEY, columnAp.isPrimaryKey(), i);
            this.getModel().setValue(COLUMN_DESCRIPTION, columnAp.getDescription(), i);
        }
        this.getModel().endInit();
    }

    /**
     * Writes each index's column names and its ref-id JSON into the row. The names are joined
     * without outer commas here, while edits later store them wrapped in commas;
     * getIndexRefColumnAps accepts both forms.
     */
    private void fillIndexEntity(TableAp tableAp){
        if (tableAp == null || tableAp.getIndexs().isEmpty()){
            return;
        }

        List<IndexAp> indexList = tableAp.getIndexs();
        int[] row = this.getModel().batchCreateNewEntryRow(INDEX_ENTRYENTITY, indexList.size());
        this.getModel().beginInit();
        for (int i = 0; i < row.length; i++) {
            IndexAp indexAp = indexList.get(i);
            this.getModel().setValue(INDEX_ID, indexAp.getId(), i);
            this.getModel().setValue(INDEX_NAME, indexAp.getIndexName(), i);
            this.getModel().setValue(INDEX_NUMBER, indexAp.getKey(), i);
            this.getModel().setValue(UNIQUE, indexAp.isUnique(), i);
            this.getModel().setValue(INDEX_CLUSTER, indexAp.isCluster(), i);
            List<String> indexColumn = this.getIndexColumn(indexAp, tableAp);
            this.getModel().setValue(INDEX_COLUMNS, indexColumn.get(0), i);
            this.getModel().setValue(REF_MAPPING, indexColumn.get(1), i);
        }
        this.getModel().endInit();

    }

    /**
     * Creates exactly one primary key row at index 0 and fills it in init mode; the column list
     * and the ref-id JSON come from getPrimaryColumns.
     */
    private void fillPrimaryKeyEntity(TableAp tableAp){
        if (tableAp == null || tableAp.getPrimaryKey() == null){
            return;
        }
        PrimaryKeyAp primaryKey = tableAp.getPrimaryKey();
        this.getModel().batchCreateNewEntryRow(PRIMARY_ENTRYENTITY, 1);

        this.getModel().beginInit();
        this.getModel().setValue(PRIMARYKEY_ID, primaryKey.getId(), 0);
        this.getModel().setValue(PRIMARYKEY_NAME, primaryKey.getPk(), 0);
        this.getModel().setValue(PRIMARYKEY_NUMBER, primaryKey.getKey(), 0);
        this.getModel().setValue(PRIMARY_CLUSTER, primaryKey.isCluster(), 0);
        List<String> primaryMapping = this.getPrimaryColumns(tableAp, primaryKey);
        this.getModel().setValue(PRIMARYKEY_COLUMNS, primaryMapping.get(0), 0);
        this.getModel().setValue(PRIMARY_MAPPING, primaryMapping.get(1), 0);
        this.getModel().endInit();
    }
    /**
     * Returns two strings: the comma-joined column names of the key and the JSON map of column id
     * to ref-column id. References whose column is not found in getMapItems, or when that map is
     * null, are left out of both. Example: refs to columns FA and FB give "FA,FB" and a map from
     * each column id to its ref id.
     */
    private List<String> getPrimaryColumns(TableAp tableAp, PrimaryKeyAp primaryKey){
        List<RefColumnAp> pkColumnList = primaryKey.getPkColumnList();
        StringBuilder builder = new StringBuilder();
        List<String> primaryMapping = new ArrayList<>(2);
        Map<String, String> primaryMap = new HashMap<>(pkColumnList.size());
        for (int i = 0; i < pkColumnList.size(); i++) {
            RefColumnAp refColumnAp = pkColumnList.get(i);
            String refId = refColumnAp.getRefId();
            if (tableAp.getMapItems() == null){
               continue;
            }
            ColumnAp columnAp = (ColumnAp) tableAp.getMapItems().get(refId);
            if (columnAp == null){
                continue;
            }
            builder.append(columnAp.getColumnName());
            primaryMap.put(refId, refColumnAp.getId());
            if (i < pkColumnList.size() - 1){
                builder.append(",");
            }
        }
        primaryMapping.add(builder.toString());
        primaryMapping.add(SerializationUtils.toJsonString(primaryMap));
        return primaryMapping;
    }

    /**
     * Like getPrimaryColumns, but every reference's id pair goes into the map, even when its
     * column is not found, and only ColumnAp entries add a name to the list. The separator depends
     * only on position, so a reference with no column still leaves its comma.
     */
    private List<String> getIndexColumn(IndexAp indexAp, TableAp tableAp){
        List<RefColumnAp> indexColumnApList = indexAp.getIndexColumnAps();

        List<String> refColumnInfo = new ArrayList<>(2);
        Map<String, String> refIdMapping = new HashMap<>(indexColumnApList.size());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < indexColumnApList.size(); i++) {
            RefColumnAp indexColumnAp = indexColumnApList.get(i);
            refIdMapping.put(indexColumnAp.getRefId(), indexColumnAp.getId());
            String indexRefId = indexColumnAp.getRefId();
            BaseControl baseControl = tableAp.getMapItems().get(indexRefId);
            if (baseControl instanceof ColumnAp){
                builder.append(((ColumnAp)baseControl).getColumnName());
            }
            if (i < indexColumnApList.size() - 1){
                builder.append(",");
            }
        }
        refColumnInfo.add(builder.toString());
        refColumnInfo.add(SerializationUtils.toJsonString(refIdMapping));
        return refColumnInfo;
    }

    /**
     * Central edit handler. Any real change is first recorded in the parent page cache. Table name
     * and number are then validated and reverted on failure. Other fields act on the first
     * selected row of the current tab's grid and are ignored on the base-info and DDL tabs. Only
     * the first change-set entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 记录字段修改的属性
        if (!Objects.equals(oldValue, newValue)) {
            this.recordModifiedInfo(propertyName);
        }

        // An invalid table name is replaced by checkNumberAndReturnValue of the old value, with
        // false, written in init mode through setTableInfo, and the check's message is shown. A
        // blank or unchanged name skips the check.
        if (TABLENAME.equals(propertyName)){
            String tableName = (String) newValue;
            if (StringUtils.isBlank(tableName) || tableName.equals(oldValue)){
                return;
            }

            String name = ResManager.loadKDString("表名", "TablePlugin_4", BOS_DATAMODEL_PLUGIN);
            Map<String, Object> res = DataModelUtils.checkNumber(tableName, name);
            if (!res.isEmpty()){
                String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String)oldValue, false);
                this.setTableInfo(TABLENAME, numberAndReturnValue);

                this.getView().showTipNotification((String)res.get("message"));
                return;
            }
            return;
        }

        // The table number uses the lower-case variant of the check and passes true when deriving
        // the replacement value, unlike the table name.
        if (TABLE_NUMBER.equals(propertyName)){
            String tableNumber = (String) newValue;

            if (StringUtils.isBlank(tableNumber) || tableNumber.equals(oldValue)){
                return;
            }
            String name = ResManager.loadKDString("标识", "TablePlugin_10", BOS_DATAMODEL_PLUGIN);
            Map<String, Object> res = DataModelUtils.checkLowerCaseNumber(tableNumber,  name);
            if (!res.isEmpty()){
                String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String)oldValue, true);
                this.setTableInfo(TABLE_NUMBER, numberAndReturnValue);
                this.getView().showTipNotification((String)res.get("message"));
            }
            return;
        }

        String tab = this.getPageCache().get(CURRENT_TAB);
        if (BASEINFO.equals(tab) || DDL.equals(tab)){
            return;
        }
        // e.g. tab "index" gives "indexentryentity"; nothing happens when no row in that grid is
        // selected.
        String currentEntryEntity = tab + ENTRY_ENTITY;
        EntryGrid grid = this.getControl(currentEntryEntity);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length < 1){
            return;
        }
        // Toggling the primary key flag adds or removes this row's column number in the single
        // primary key row.
        if (ISPRIMARYKEY.equals(propertyName)){
            boolean isSelect = (boolean) newValue;
            String number = (String) this.getModel().getValue(NUMBER, selectRows[0]);
            this.setPrimaryEntryEntity(number, isSelect);
        } else if (NUMBER.equals(propertyName)){
            // 检查字段编码的标识是否重复
            String columnNumber = (String) newValue;
            if (StringUtils.isBlank(columnNumber) || columnNumber.equals(oldValue)){
                return;
            }
            // The duplicate check compares against every other column row's number, with the
            // current row excluded and case-sensitive. On a clash, the number is cleared, any
            // primary key flag on the row is turned off, and the clashing value is named in the
            // tip.
            boolean isContains = this.getColumnNumbers(selectRows[0]).stream().anyMatch(columnNumber::equals);
            if (isContains){
                this.getModel().setValue(NUMBER, null, selectRows[0]);
                boolean isPrimaryKey = (boolean) this.getModel().getValue(ISPRIMARYKEY, selectRows[0]);
                if (isPrimaryKey){
                    this.getModel().setValue(ISPRIMARYKEY, false, selectRows[0]);
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("字段“编码”值%s已存在，请输入其他值。", "TablePlugin_2", BOS_DATAMODEL_PLUGIN), columnNumber));
                return;
            }
            // 检查字段编码是否符合命名规范
            String name = ResManager.loadKDString("字段名", "TablePlugin_17", BOS_DATAMODEL_PLUGIN);
            // The naming check may itself replace the value. Renames are carried into the primary
            // key and index lists only when the check passed; the primary key list is updated only
            // when this row is flagged as key, and the index lists always.
            Map<String, Object>  res = this.checkNumber(NUMBER, name, e, selectRows[0]);
            // 检查主键是否关联此字段并更新字段
            if (res.isEmpty()){
                boolean isPrimaryKey = (boolean) this.getModel().getValue(ISPRIMARYKEY, selectRows[0]);
                if (isPrimaryKey){
                    this.changePrimaryRefColumn((String) oldValue, columnNumber);
                }
            }

            // 检查索引是否关联此字段并更新索引列
            if (res.isEmpty()){
                this.changeIndexRefColumn((String) oldValue, columnNumber);
            }

        } else if (COLUMN_TYPE.equals(propertyName)){
            // 变更字段字段类型后，给默认值设置默认值
           this.handleColumnDefault(selectRows[0]);
        } else if (PRECISION.equals(propertyName)){
            // 检查精度属性是否大于长度
            if (newValue == null || (oldValue != null && ((int)newValue) == (int)oldValue)){
                return;
            }
            int precision = (int) this.getModel().getValue(PRECISION, selectRows[0]);
            int length = (int) this.getModel().getValue(LENGTH, selectRows[0]);
            if (precision > length){
                this.getModel().setValue(PRECISION, oldValue, selectRows[0]);
                this.getView().showTipNotification(ResManager.loadKDString("精度不能大于长度。", "TablePlugin_14", BOS_DATAMODEL_PLUGIN));

            }
        } else if (INDEX_NAME.equals(propertyName)){
            // Index and primary key names and numbers all use the generic checkNumber, which
            // reverts the value on the selected row when the check returns a message.
            String name = ResManager.loadKDString("索引名称", "TablePlugin_5", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(INDEX_NAME, name, e, selectRows[0]);
        } else if (INDEX_NUMBER.equals(propertyName)){
            String name = ResManager.loadKDString("索引编码",  "TablePlugin_6", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(INDEX_NUMBER, name, e, selectRows[0]);
        } else if (PRIMARYKEY_NAME.equals(propertyName)){
            String name = ResManager.loadKDString("主键名称", "TablePlugin_7", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(PRIMARYKEY_NAME, name, e, selectRows[0]);
        } else if (PRIMARYKEY_NUMBER.equals(propertyName)){
            String name = ResManager.loadKDString("主键编码", "TablePlugin_8", BOS_DATAMODEL_PLUGIN);
            this.checkNumber(PRIMARYKEY_NUMBER, name, e, selectRows[0]);
        }
    }
    /**
     * Returns an empty map when the new value is blank or unchanged, or when
     * DataModelUtils.checkNumber finds no problem. A non-empty map means the value failed: the
     * field on the given row is reset to checkNumberAndReturnValue of the old value, with false,
     * and the map's "message" is shown.
     */
    private Map<String, Object> checkNumber(String fieldKey, String name, PropertyChangedArgs e, int rowIndex){
        Map<String, Object> res = new HashMap<>(1);
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isBlank(newValue) || newValue.equals(oldValue)){
            return res;
        }

        res = DataModelUtils.checkNumber(newValue, name);
        if (!res.isEmpty()){
            String numberAndReturnValue = DataModelUtils.checkNumberAndReturnValue((String)oldValue, false);
            this.getModel().setValue(fieldKey, numberAndReturnValue, rowIndex);
            this.getView().showTipNotification((String)res.get("message"));
        }
        return res;
    }

    /**
     * Sets a header field in init mode and then refreshes just that field in the view; used to
     * revert the table name or number.
     */
    private void setTableInfo(String key, String value){
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * Derives the default literal from the row's type code. CHAR gives '0' in quotes, VARCHAR,
     * NVARCHAR and NCHAR a quoted space, SMALLINT, INT, BIGINT and DECIMAL give 0, DATETIME gives
     * getdate(), and any other type an empty string. A blank type leaves the default untouched.
     */
    private void handleColumnDefault(int rowIndex){
        String columnTypeValue = (String) this.getModel().getValue(COLUMN_TYPE, rowIndex);
        if (StringUtils.isBlank(columnTypeValue)){
            return;
        }
        int value = Integer.parseInt(columnTypeValue);
        DataType dataType = DataType.valueOf(value);
        // This starting value is replaced in every branch below, so the type alone decides the
        // result.
        String columnValue = "' '";
        if (dataType == DataType.CHAR){
            columnValue ="'0'";
        }else if (dataType == DataType.VARCHAR || dataType == DataType.NVARCHAR || dataType == DataType.NCHAR){
            columnValue = "' '";
        }else if (dataType == DataType.SMALLINT || dataType == DataType.BIGINT || dataType == DataType.INT){
            columnValue = "0";
        }else if (dataType == DataType.DATETIME){
            columnValue = "getdate()";
        }else if (dataType == DataType.DECIMAL){
            columnValue = "0";
        }else {
            columnValue = "";
        }
        this.getModel().setValue(DEFAULT, columnValue, rowIndex);
    }

    /**
     * Returns the numbers of all column rows except the given index, in row order; rows without a
     * number contribute null.
     */
    private List<String> getColumnNumbers(int excludeRowIndex){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COLUMN_ENTRYENTITY);
        List<String> columns = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i == excludeRowIndex){
                continue;
            }
            columns.add(entryEntity.get(i).getString(NUMBER));
        }
        return columns;
    }

    /**
     * Opens the default-value form modally for the first selected column row, passing its type
     * code, current default and precision. The answer comes back through closedCallBack under
     * DEFAULT_CALL_BACK. Precision is unboxed to int, so the row must hold a precision value.
     */
    private void showDefaultView(){
        EntryGrid entryGrid = this.getView().getControl(COLUMN_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1){
            return;
        }
        String columnType = (String) this.getModel().getValue(COLUMN_TYPE, selectRows[0]);
        String columnDefault = (String) this.getModel().getValue(DEFAULT, selectRows[0]);
        int precision = (int)this.getModel().getValue(PRECISION, selectRows[0]);


        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_MODELASSET_DEFAULT);

        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam(COLUMN_TYPE, columnType);
        parameter.setCustomParam("columnValue", columnDefault);
        parameter.setCustomParam(PRECISION, precision);

        parameter.setCloseCallBack(new CloseCallBack(this, DEFAULT_CALL_BACK));
        this.getView().showForm(parameter);
    }

    /**
     * 处理主键字段
     */
    private void setPrimaryEntryEntity(String columnKey, boolean isSelect){
        // Keeps the single primary key row's column list in step with the per-column flag.
        // Selecting with no row creates the PK_1 row through newEntry and sets the column.
        // Selecting with a row present appends ",name". Deselecting removes every token equal to
        // the name and writes the rest back, deleting the row when nothing is left. Example:
        // "FA,FB" minus FB gives "FA"; "FA" minus FA deletes the row.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PRIMARY_ENTRYENTITY);
        if (entryEntity.isEmpty()){
            if (isSelect){
                this.newEntry(PRIMARY_ENTRYENTITY);
                this.getModel().setValue(PRIMARYKEY_COLUMNS, columnKey, 0);
            }
        }else {
            String value = (String) this.getModel().getValue(PRIMARYKEY_COLUMNS, 0);
            if (isSelect){
                if (StringUtils.isBlank(value)){
                    value = columnKey;
                }else {
                    value = value + String.format("%s%s", ",", columnKey);
                }
                this.getModel().setValue(PRIMARYKEY_COLUMNS, value, 0);
            }else if (StringUtils.isNotBlank(value)){
                String[] split = value.split(",");
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // removeIf on it would throw for any match.
                List<String> columns = Arrays.asList(split);
                List<String> columnList = new ArrayList<>(columns);
                columnList.removeIf(columnKey :: equals);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < columnList.size(); i++) {
                    String col = columnList.get(i);
                    if (StringUtils.isNotBlank(col)){
                        builder.append(col);
                        if (i < columnList.size() - 1){
                            builder.append(",");
                        }
                    }
                }
                if (StringUtils.isNotBlank(builder.toString())){
                    this.getModel().setValue(PRIMARYKEY_COLUMNS, builder.toString(), 0);
                }else {
                    this.getModel().deleteEntryRow(PRIMARY_ENTRYENTITY, 0);
                }
            }
        }
    }

    /**
     * Records the tab key in CURRENT_TAB, which itemClick and propertyChanged use to find the
     * active grid. The DDL tab regenerates its script each time it is shown, and the index tab
     * refreshes its column combo.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        this.getPageCache().put(CURRENT_TAB, tabKey);
        if (DDL.equals(tabKey)){
            this.buildTableDDL();
        }else if (INDEX.equals(tabKey)){
            this.initIndexColumn();
        }
    }



    /**
     * Renders the preview script: CREATE TABLE from the converted Table, then the constraint SQL
     * when a primary key exists, then the index SQL after a blank line. Any exception, including
     * from buildTableInfo or createDMO, is shown as an error and the code editor text is not
     * changed. Building the preview also rewrites the cached column id map.
     */
    private void buildTableDDL(){
        try {
            TableAp tableAp = this.buildTableInfo();

            Table table = tableAp.createDMO();

            ScriptGenerator scriptGenerator = ScriptGenerator.createScriptGenerator();
            StringBuilder sql = new StringBuilder(scriptGenerator.createTableSql(table));

            if (tableAp.getPrimaryKey() != null){
                String pkSql = scriptGenerator.createConstraintSql(table);
                if (StringUtils.isNotBlank(pkSql)){
                    sql.append(pkSql).append("\n");
                }

            }
            if (!tableAp.getIndexs().isEmpty()){
                String indexSQL = scriptGenerator.createIndexesSql(table);
                if (StringUtils.isNotBlank(indexSQL)){
                    sql.append("\n").append(indexSQL);
                }
            }
            CodeEdit codeEdit = this.getView().getControl(CODE_EDIT_AP);
            codeEdit.setText(sql.toString());
        }catch (Exception e){
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     * 更新列的修改属性信息
     * @param tableAp
     */
    private void updateModelModifiedStatus(TableAp tableAp){
        // 获取字段、索引、主键在更改时的标识，若该列有字段有被更改，则更新该对象的修改属性
        String modifiedStr = this.getParentPageCache().get("MODIFIEDPROP");
        // Reads the parent page's MODIFIEDPROP JSON, a map from table name to changed member names
        // written by recordModifiedInfo. Each column, index or primary key of this table whose
        // column name, index name or pk value appears in the list is flagged as modified.
        if (modifiedStr == null){
            return;
        }
        Map<String, List<String>> modifiedPropMap = SerializationUtils.fromJsonString(modifiedStr, Map.class);
        if (modifiedPropMap.isEmpty()){
            return;
        }
        // Looked up by the table name that buildTableInfo took from the TABLENAME field, the same
        // field recordModifiedInfo keys by.
        List<String> propList = modifiedPropMap.get(tableAp.getTableName());
        if (propList == null || propList.isEmpty()){
            return;
        }
        // 设置字段的修改属性
        for (ColumnAp col: tableAp.getColumns()
             ) {
            if (propList.contains(col.getColumnName())){
                col.setModified(true);
            }
        }
        // 设置索引的修改属性
        for (IndexAp indexAp: tableAp.getIndexs()
             ) {
            if (propList.contains(indexAp.getIndexName())){
                indexAp.setModified(true);
            }
        }
        PrimaryKeyAp pkAp = tableAp.getPrimaryKey();
        if (pkAp != null && propList.contains(pkAp.getPk())){
            pkAp.setModified(true);
        }
    }

    /**
     * Maps a changed field to the member name to record. Column fields record the NUMBER value,
     * index fields the INDEX_NAME value and primary key fields the PRIMARYKEY_NAME value, each
     * read through getValue with no row index; a blank name stops recording. Any other property
     * falls to the default case and records an empty string.
     */
    private void recordModifiedInfo(String propertyName){
        // 记录字段的修改信息，在更新表基本信息时获取
        String propName = "";
        switch (propertyName){
            // 字段
            case NUMBER:
            case COLUMN_TYPE:
            case LENGTH:
            case PRECISION:
            case ISNOTNULL:
            case DEFAULT:
            case ISPRIMARYKEY:
                propName = (String) this.getModel().getValue(NUMBER);
                if (StringUtils.isBlank(propName)){
                    return;
                }
                break;
            // 索引
            case INDEX_NAME:
            case UNIQUE:
            case INDEX_CLUSTER:
            case INDEX_COLUMNS:
                propName = (String) this.getModel().getValue(INDEX_NAME);
                if (StringUtils.isBlank(propName)){
                    return;
                }
                break;
            // 主键
            case PRIMARYKEY_NAME:
            case PRIMARY_CLUSTER:
            case PRIMARYKEY_COLUMNS:
                propName = (String)this.getModel().getValue(PRIMARYKEY_NAME);
                if (StringUtils.isBlank(propName)){
                    return;
                }
                break;
            default:
                break;
        }
        // The map is read, extended and written back on every change, and names are appended
        // without a duplicate check, so one member can appear several times.
        String modifiedStr = this.getParentPageCache().get("MODIFIEDPROP");
        Map<String, List<String>> modifiedPropMap;
        if (modifiedStr != null){
            modifiedPropMap = SerializationUtils.fromJsonString(modifiedStr, Map.class);
        }else {
            modifiedPropMap = new HashMap<>(2);
        }
        // Keyed by the TABLENAME field value at the moment of the change.
        String tableName = (String)this.getModel().getValue(TABLENAME);
        List<String> propList = modifiedPropMap.get(tableName);
        if (propList == null){
            propList = new ArrayList<String>(5);
            modifiedPropMap.put(tableName, propList);
        }
        propList.add(propName);
        this.getParentPageCache().put("MODIFIEDPROP", SerializationUtils.toJsonString(modifiedPropMap));
    }

    /**
     * Returns the cache of the page that opened this form, found in the current session by the
     * parent page id from the show parameter, so the modified-property map is kept on the opener's
     * page rather than on this dialog.
     */
    private IPageCache getParentPageCache(){
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return SessionManager.getCurrent().getPageCache(parentPageId);
    }

}
