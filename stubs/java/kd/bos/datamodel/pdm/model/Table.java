/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.Table: a database table - its columns and indexes
 * (live lists, in order) and its primary key (null when there is none); equal by value.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Table extends PDMObject {
    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();
    private PrimaryKey primaryKey;

    public Table(String number) {
        super(number);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    /** The column of that number (any case), or null. */
    public Column getColumn(String number) {
        for (Column column : columns) {
            if (sameNumber(column.getNumber(), number)) {
                return column;
            }
        }
        return null;
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public void addIndex(Index index) {
        indexes.add(index);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Table)) {
            return false;
        }
        Table other = (Table) o;
        return sameNumber(getNumber(), other.getNumber()) && columns.equals(other.columns)
                && indexes.equals(other.indexes) && Objects.equals(primaryKey, other.primaryKey);
    }

    @Override
    public int hashCode() {
        return numberHash(getNumber());
    }
}
