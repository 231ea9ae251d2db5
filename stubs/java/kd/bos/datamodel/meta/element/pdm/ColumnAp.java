/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.ColumnAp: a column of a table - ColumnName,
 * ColumnType (a DataType value), ColumnLength, ColumnPrecision, NotNull, PrimaryKey, ColumnDef, Description;
 * equal by value (name case-insensitive, type, length, precision, null, default). The modified flag marks a
 * column edited in this session (copied onto the pdm Column); it is not serialized. The SQL member is a thin
 * call onto the pdm ScriptGenerator.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.BaseControl;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

public class ColumnAp extends BaseControl {
    private String columnName;
    private int colunmType;
    private int columnLength;
    private int columnPrecision;
    private boolean notNull;
    private boolean primaryKey;
    private String columnDef;
    private String description;
    private boolean modified;

    @SimplePropertyAttribute(name = "ColumnName")
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @SimplePropertyAttribute(name = "ColumnType")
    public int getColunmType() {
        return colunmType;
    }

    public void setColunmType(int colunmType) {
        this.colunmType = colunmType;
    }

    @SimplePropertyAttribute(name = "ColumnLength")
    public int getColumnLength() {
        return columnLength;
    }

    public void setColumnLength(int columnLength) {
        this.columnLength = columnLength;
    }

    @SimplePropertyAttribute(name = "ColumnPrecision")
    public int getColumnPrecision() {
        return columnPrecision;
    }

    public void setColumnPrecision(int columnPrecision) {
        this.columnPrecision = columnPrecision;
    }

    @SimplePropertyAttribute(name = "NotNull")
    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    @SimplePropertyAttribute(name = "PrimaryKey")
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @SimplePropertyAttribute(name = "ColumnDef")
    public String getColumnDef() {
        return columnDef;
    }

    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    @SimplePropertyAttribute(name = "Description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The pdm column of this element: number = ColumnName, type from ColumnType, allowNull = !NotNull. */
    public Column createDMO() {
        if (columnName == null || columnName.trim().isEmpty()) {
            throw new IllegalArgumentException(String.format("字段“%s”没有字段名。", getId()));
        }
        DataType dataType;
        try {
            dataType = DataType.valueOf(colunmType);
        } catch (RuntimeException e) {
            dataType = null;
        }
        if (dataType == null) {
            throw new IllegalArgumentException(String.format("字段“%s”的数据类型“%s”不存在。", columnName, colunmType));
        }
        Column column = new Column(columnName);
        column.setDataType(dataType);
        column.setLength(columnLength);
        column.setPrecision(columnPrecision);
        column.setAllowNull(!notNull);
        if (columnDef != null && !columnDef.isEmpty()) {
            column.setDefaultValue(columnDef);
        }
        column.setComment(description);
        column.setModified(modified);
        return column;
    }

    /** The column spec after the name, e.g. VARCHAR(50) DEFAULT ' ' NOT NULL. */
    public static String columnPropertyScript(String typeName, int length, int precision, boolean allowNull, String columnDef) {
        Column column = new Column("");
        column.setDataType(DataType.valueOfName(typeName));
        column.setLength(length);
        column.setPrecision(precision);
        column.setAllowNull(allowNull);
        if (columnDef != null) {
            column.setDefaultValue(columnDef);
        }
        return ScriptGenerator.createScriptGenerator().columnPropertySql(column);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnAp)) {
            return false;
        }
        ColumnAp c = (ColumnAp) o;
        return (columnName == null ? c.columnName == null : columnName.equalsIgnoreCase(c.columnName))
                && colunmType == c.colunmType && columnLength == c.columnLength
                && columnPrecision == c.columnPrecision && notNull == c.notNull
                && Objects.equals(columnDef, c.columnDef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName == null ? null : columnName.toUpperCase(Locale.ENGLISH), colunmType, columnLength,
                columnPrecision, notNull, columnDef);
    }
}
