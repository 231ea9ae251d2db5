/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp: the primary key of a table - its
 * constraint name (Pk), TableName, Cluster and columns (PkColumnList, references by column id); equal by value
 * (name case-insensitive, cluster, referenced columns in order). Modified is not serialized.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.pdm.model.PrimaryKey;

public class PrimaryKeyAp extends BaseControl {
    private String pk;
    private String tableName;
    private boolean cluster;
    private List<RefColumnAp> pkColumnList = new ArrayList<>();
    private boolean modified;

    @SimplePropertyAttribute(name = "Pk")
    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    @SimplePropertyAttribute(name = "TableName")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @SimplePropertyAttribute(name = "Cluster")
    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    @CollectionPropertyAttribute(name = "PkColumnList", collectionItemPropertyType = RefColumnAp.class)
    public List<RefColumnAp> getPkColumnList() {
        return pkColumnList;
    }

    public void setPkColumnList(List<RefColumnAp> pkColumnList) {
        this.pkColumnList = pkColumnList == null ? new ArrayList<>() : pkColumnList;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The pdm primary key of this element; its columns resolved by id among the table's columns. */
    public PrimaryKey createDMO(TableAp table) {
        if (pk == null || pk.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("表“%s”的主键没有主键名。", table.getTableName()));
        }
        PrimaryKey primaryKey = new PrimaryKey(pk);
        primaryKey.setCluster(cluster);
        primaryKey.setModified(modified);
        for (RefColumnAp ref : pkColumnList) {
            String colName = table.getColumnName(ref.getRefId());
            if (colName == null) {
                throw new IllegalArgumentException(String.format("表“%s”的主键“%s”引用的字段“%s”不存在。",
                        table.getTableName(), pk, ref.getRefId()));
            }
            primaryKey.addCol(colName);
        }
        return primaryKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrimaryKeyAp)) {
            return false;
        }
        PrimaryKeyAp p = (PrimaryKeyAp) o;
        return (pk == null ? p.pk == null : pk.equalsIgnoreCase(p.pk)) && cluster == p.cluster
                && Objects.equals(pkColumnList, p.pkColumnList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pk == null ? null : pk.toUpperCase(Locale.ENGLISH), cluster, pkColumnList);
    }
}
