/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.IndexAp: an index of a table - IndexName,
 * TableName, Unique, Cluster and its columns (IndexColumnAps, references by column id); equal by value (name
 * case-insensitive, unique, cluster, referenced columns in order). Modified is not serialized.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

public class IndexAp extends BaseControl {
    private String indexName;
    private String tableName;
    private boolean unique;
    private boolean cluster;
    private List<RefColumnAp> indexColumnAps = new ArrayList<>();
    private boolean modified;

    @SimplePropertyAttribute(name = "IndexName")
    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    @SimplePropertyAttribute(name = "TableName")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @SimplePropertyAttribute(name = "Unique")
    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @SimplePropertyAttribute(name = "Cluster")
    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    @CollectionPropertyAttribute(name = "IndexColumnAps", collectionItemPropertyType = RefColumnAp.class)
    public List<RefColumnAp> getIndexColumnAps() {
        return indexColumnAps;
    }

    public void setIndexColumnAps(List<RefColumnAp> indexColumnAps) {
        this.indexColumnAps = indexColumnAps == null ? new ArrayList<>() : indexColumnAps;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The pdm index of this element; its columns resolved by id among the table's columns. */
    public Index createDMO(TableAp table) {
        if (indexName == null || indexName.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("表“%s”的索引“%s”没有索引名。", table.getTableName(), getKey()));
        }
        Index index = new Index(indexName);
        index.setUnique(unique);
        index.setCluster(cluster);
        index.setModified(modified);
        for (RefColumnAp ref : indexColumnAps) {
            String colName = table.getColumnName(ref.getRefId());
            if (colName == null) {
                throw new IllegalArgumentException(String.format("表“%s”的索引“%s”引用的字段“%s”不存在。",
                        table.getTableName(), indexName, ref.getRefId()));
            }
            index.addColumn(colName, true);
        }
        return index;
    }

    /** CREATE [UNIQUE] INDEX of this index on the given table. */
    public String getIndexSQL(TableAp table) {
        return ScriptGenerator.createScriptGenerator().createIndexSql(new Table(table.getTableName()), createDMO(table));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexAp)) {
            return false;
        }
        IndexAp i = (IndexAp) o;
        return (indexName == null ? i.indexName == null : indexName.equalsIgnoreCase(i.indexName))
                && unique == i.unique && cluster == i.cluster && Objects.equals(indexColumnAps, i.indexColumnAps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName == null ? null : indexName.toUpperCase(Locale.ENGLISH), unique, cluster, indexColumnAps);
    }
}
