/*
 * Stand-in for the platform's kd.bos.db.FieldInfo: one column of a live table as JDBC DatabaseMetaData
 * reports it (DB.getFieldInfo).
 */
package kd.bos.db;

public class FieldInfo {
    private final String fieldId;
    private final String fieldName;
    private final String fieldComment;
    private final String dataDefault;
    private final long dataLength;
    private final int dataPrecision;
    private final int jdbcDataType;
    private final boolean nullable;

    public FieldInfo(String fieldId, String fieldName, String fieldComment, String dataDefault, long dataLength,
            int dataPrecision, int jdbcDataType, boolean nullable) {
        this.fieldId = fieldId;
        this.fieldName = fieldName;
        this.fieldComment = fieldComment;
        this.dataDefault = dataDefault;
        this.dataLength = dataLength;
        this.dataPrecision = dataPrecision;
        this.jdbcDataType = jdbcDataType;
        this.nullable = nullable;
    }

    /** table.column: unique in the database. */
    public String getFieldId() {
        return fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public String getDataDefault() {
        return dataDefault;
    }

    public long getDataLength() {
        return dataLength;
    }

    /** digits after the decimal point. */
    public int getDataPrecision() {
        return dataPrecision;
    }

    /** java.sql.Types code. */
    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public boolean isNullable() {
        return nullable;
    }
}
