/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.Column: a table column - data type, length,
 * precision (decimal places), scale, nullability, default and comment; equal by number (any case), type,
 * length, precision, nullability and default.
 */
package kd.bos.datamodel.pdm.model;

import java.util.Objects;

public class Column extends PDMObject {
    private DataType dataType;
    private int length;
    private int precision;
    private int scale;
    private boolean allowNull = true;
    private Default colDefault;
    private String comment;

    public Column(String number) {
        super(number);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    /** null or blank means no default. */
    public void setDefaultValue(String value) {
        colDefault = value == null || value.trim().isEmpty() ? null : new Default(value.trim());
    }

    public Default getColDefault() {
        return colDefault;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column other = (Column) o;
        return sameNumber(getNumber(), other.getNumber()) && dataType == other.dataType && length == other.length
                && precision == other.precision && allowNull == other.allowNull
                && Objects.equals(colDefault, other.colDefault);
    }

    @Override
    public int hashCode() {
        return numberHash(getNumber());
    }
}
