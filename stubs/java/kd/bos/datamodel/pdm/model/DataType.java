/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.DataType: the column types of a data model. getValue()
 * is the code stored in ColumnAp.colunmType: 0 for CHAR (the code the table form writes when the serializer left
 * the default out) and 1 for VARCHAR (the type of a new column, 50 long), then on in this order; valueOfName reads a
 * type name in any case, PowerDesigner and database spellings included; fromSqlType maps any JDBC type onto the
 * nearest one.
 */
package kd.bos.datamodel.pdm.model;

import java.sql.Types;
import java.util.Locale;

public enum DataType {
    CHAR(0),
    VARCHAR(1),
    NCHAR(2),
    NVARCHAR(3),
    SMALLINT(4),
    INT(5),
    BIGINT(6),
    DECIMAL(7),
    DATETIME(8),
    CLOB(9),
    NCLOB(10),
    BLOB(11);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type of a stored code; an unknown code is an error that names it. */
    public static DataType valueOf(int value) {
        for (DataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown data type code: " + value);
    }

    /** The type of a name in any case, e.g. "nvarchar", "int", "integer", "numeric", "text", "image", "varchar2". */
    public static DataType valueOfName(String name) {
        String key = name == null ? "" : name.trim().toUpperCase(Locale.ENGLISH);
        switch (key) {
            case "INTEGER":
            case "INT4":
                return INT;
            case "TINYINT":
            case "INT2":
                return SMALLINT;
            case "INT8":
                return BIGINT;
            case "NUMERIC":
            case "NUMBER":
            case "DEC":
            case "FLOAT":
            case "REAL":
            case "DOUBLE":
            case "MONEY":
                return DECIMAL;
            case "DATE":
            case "TIME":
            case "TIMESTAMP":
            case "SMALLDATETIME":
                return DATETIME;
            case "CHARACTER":
            case "BPCHAR":
            case "BIT":
            case "BOOL":
            case "BOOLEAN":
                return CHAR;
            case "VCHAR":
            case "VARCHAR2":
            case "CHARACTER VARYING":
                return VARCHAR;
            case "NVARCHAR2":
                return NVARCHAR;
            case "TEXT":
            case "LONG VARCHAR":
            case "LONGTEXT":
                return CLOB;
            case "NTEXT":
                return NCLOB;
            case "IMAGE":
            case "BYTEA":
            case "VARBINARY":
            case "BINARY":
            case "LONG RAW":
                return BLOB;
            default:
                for (DataType type : values()) {
                    if (type.name().equals(key)) {
                        return type;
                    }
                }
                throw new IllegalArgumentException("Unknown data type: " + name);
        }
    }

    /** The nearest type of a java.sql.Types code; never null (unknown codes give VARCHAR). */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.BIT:
            case Types.BOOLEAN:
                return CHAR;
            case Types.NCHAR:
                return NCHAR;
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return NVARCHAR;
            case Types.TINYINT:
            case Types.SMALLINT:
                return SMALLINT;
            case Types.INTEGER:
                return INT;
            case Types.BIGINT:
                return BIGINT;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return DECIMAL;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATETIME;
            case Types.CLOB:
                return CLOB;
            case Types.NCLOB:
                return NCLOB;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BLOB;
            default:
                return VARCHAR;
        }
    }
}
