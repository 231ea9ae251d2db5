/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.TableAp: a table of a package - TableName,
 * description (serialized as Comment), Version, AllowDict, Columns, Indexs and its primary key (DMPrimaryKey).
 * createIndex builds the id -> element map (and the flat item list); createDMO maps it onto the pdm Table; the
 * SQL members are thin calls onto the pdm ScriptGenerator.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

public class TableAp extends BaseControl {
    private String tableName;
    private String description;
    private long version;
    private boolean allowDict;
    private List<ColumnAp> columns = new ArrayList<>();
    private List<IndexAp> indexs = new ArrayList<>();
    private PrimaryKeyAp primaryKey;
    private Map<String, BaseControl> mapItems;
    private List<BaseControl> items;

    @SimplePropertyAttribute(name = "TableName")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @SimplePropertyAttribute(name = "Comment")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SimplePropertyAttribute(name = "Version")
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @SimplePropertyAttribute(name = "AllowDict")
    public boolean isAllowDict() {
        return allowDict;
    }

    public void setAllowDict(boolean allowDict) {
        this.allowDict = allowDict;
    }

    @CollectionPropertyAttribute(name = "Columns", collectionItemPropertyType = ColumnAp.class)
    public List<ColumnAp> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnAp> columns) {
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    @CollectionPropertyAttribute(name = "Indexs", collectionItemPropertyType = IndexAp.class)
    public List<IndexAp> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<IndexAp> indexs) {
        this.indexs = indexs == null ? new ArrayList<>() : indexs;
    }

    @ComplexPropertyAttribute(name = "DMPrimaryKey")
    public PrimaryKeyAp getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyAp primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Indexes the table's elements: getMapItems() maps the id of every column, index, key and column reference
     * to its element; with buildItems also getItems() lists columns, indexes and the key (a new mutable list).
     */
    public void createIndex(boolean buildItems) {
        mapItems = new LinkedHashMap<>();
        List<BaseControl> list = new ArrayList<>();
        for (ColumnAp col : columns) {
            mapItems.put(col.getId(), col);
            list.add(col);
        }
        for (IndexAp index : indexs) {
            mapItems.put(index.getId(), index);
            index.getIndexColumnAps().forEach(ref -> mapItems.put(ref.getId(), ref));
            list.add(index);
        }
        if (primaryKey != null) {
            mapItems.put(primaryKey.getId(), primaryKey);
            primaryKey.getPkColumnList().forEach(ref -> mapItems.put(ref.getId(), ref));
            list.add(primaryKey);
        }
        if (buildItems) {
            items = list;
        }
    }

    public Map<String, BaseControl> getMapItems() {
        return mapItems;
    }

    public List<BaseControl> getItems() {
        if (items == null) {
            createIndex(true);
        }
        return items;
    }

    /** The ColumnName of this table's column with the given id, or null. */
    public String getColumnName(String columnId) {
        for (ColumnAp col : columns) {
            if (col.getId() != null && col.getId().equals(columnId)) {
                return col.getColumnName();
            }
        }
        return null;
    }

    /**
     * The pdm Table of this element: number = TableName, its columns, indexes and key (column references
     * resolved by id within the table); fails with a message naming the table and the fault.
     */
    public Table createDMO() {
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("表“%s”没有表名。", getKey()));
        }
        Table table = new Table(tableName);
        for (ColumnAp col : columns) {
            table.addColumn(col.createDMO());
        }
        for (IndexAp index : indexs) {
            table.addIndex(index.createDMO(this));
        }
        if (primaryKey != null) {
            table.setPrimaryKey(primaryKey.createDMO(this));
        }
        return table;
    }

    public String generateCreateSQL() {
        return ScriptGenerator.createScriptGenerator().createTableSql(createDMO());
    }

    public String generateConstraintSQL() {
        return primaryKey == null ? "" : ScriptGenerator.createScriptGenerator().createConstraintSql(createDMO());
    }

    public String generateIndexSQL() {
        return indexs.isEmpty() ? "" : ScriptGenerator.createScriptGenerator().createIndexesSql(createDMO());
    }

    public String generateDropIndex(String indexName) {
        return ScriptGenerator.createScriptGenerator().createDropIndexSql(new Table(tableName), indexName) + "\r\n";
    }

    public String getAddColumnsSQL(ColumnAp col) {
        return ScriptGenerator.createScriptGenerator().createAddColumnSql(new Table(tableName), col.createDMO()) + "\r\n";
    }
}
