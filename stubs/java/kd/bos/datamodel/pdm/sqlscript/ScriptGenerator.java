/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.sqlscript.ScriptGenerator: writes the DDL of the PDM model as
 * plain SQL that both H2 and PostgreSQL run - CREATE TABLE, the primary-key constraint, CREATE INDEX, and the single
 * statements the delta script (PDMCompare) and the element classes' SQL members are made of. Types: CHAR(n),
 * VARCHAR(n), NCHAR(n), NVARCHAR -> NCHAR VARYING(n), SMALLINT, INT, BIGINT, DECIMAL(length,precision),
 * DATETIME -> TIMESTAMP, CLOB/NCLOB -> TEXT, BLOB -> BYTEA; getdate()/now() defaults -> CURRENT_TIMESTAMP.
 * Every statement ends with ";"; createTableSql ends with a line break, the other multi-statement members put
 * one statement per line without a trailing break.
 */
package kd.bos.datamodel.pdm.sqlscript;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Default;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

public class ScriptGenerator {

    public static ScriptGenerator createScriptGenerator() {
        return new ScriptGenerator();
    }

    /** CREATE TABLE with one line per column; ends with ";\n". */
    public String createTableSql(Table table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getNumber()).append(" (");
        List<Column> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "\n    " : ",\n    ").append(columnSql(columns.get(i)));
        }
        return sql.append("\n);\n").toString();
    }

    /** The primary-key constraint, or "" when the table has no key or the key has no columns. */
    public String createConstraintSql(Table table) {
        PrimaryKey pk = table.getPrimaryKey();
        if (pk == null || pk.getColNumbers().isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(table.getNumber()).append(" ADD ");
        if (pk.getNumber() != null && !pk.getNumber().trim().isEmpty()) {
            sql.append("CONSTRAINT ").append(pk.getNumber()).append(' ');
        }
        return sql.append("PRIMARY KEY (").append(String.join(", ", pk.getColNumbers())).append(");").toString();
    }

    /** CREATE INDEX for every index of the table, one per line; "" when there is none. */
    public String createIndexesSql(Table table) {
        List<String> list = new ArrayList<>();
        for (Index index : table.getIndexes()) {
            list.add(createIndexSql(table, index));
        }
        return String.join("\n", list);
    }

    /** CREATE [UNIQUE] INDEX name ON table (col, ...). */
    public String createIndexSql(Table table, Index index) {
        return "CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + index.getNumber() + " ON "
                + table.getNumber() + " (" + String.join(", ", index.getColNumbers()) + ");";
    }

    public String createDropIndexSql(Table table, String indexName) {
        return "DROP INDEX " + indexName + ";";
    }

    public String createDropConstraintSql(Table table, String constraintName) {
        return "ALTER TABLE " + table.getNumber() + " DROP CONSTRAINT " + constraintName + ";";
    }

    /** ALTER TABLE t ADD col spec. */
    public String createAddColumnSql(Table table, Column column) {
        return "ALTER TABLE " + table.getNumber() + " ADD " + columnSql(column) + ";";
    }

    /**
     * The statements that turn column base into column current (same table), one per line: the type (with length
     * and precision), the default, the nullability (filling NULLs with the default first); "" when they agree.
     */
    public String createAlterColumnSql(Table table, Column current, Column base) {
        String prefix = "ALTER TABLE " + table.getNumber() + " ALTER COLUMN " + current.getNumber();
        List<String> list = new ArrayList<>();
        String type = columnTypeSql(current);
        if (!type.equals(columnTypeSql(base))) {
            list.add(prefix + " SET DATA TYPE " + type + ";");
        }
        String def = defaultSql(current);
        String baseDef = defaultSql(base);
        if (def == null ? baseDef != null : !def.equals(baseDef)) {
            list.add(prefix + (def == null ? " DROP DEFAULT;" : " SET DEFAULT " + def + ";"));
        }
        if (current.isAllowNull() != base.isAllowNull()) {
            if (current.isAllowNull()) {
                list.add(prefix + " DROP NOT NULL;");
            } else {
                if (def != null) {
                    list.add("UPDATE " + table.getNumber() + " SET " + current.getNumber() + " = " + def
                            + " WHERE " + current.getNumber() + " IS NULL;");
                }
                list.add(prefix + " SET NOT NULL;");
            }
        }
        return String.join("\n", list);
    }

    /** name type [DEFAULT x] [NOT NULL]. */
    private String columnSql(Column column) {
        return column.getNumber() + " " + columnPropertySql(column);
    }

    /** type [DEFAULT x] [NOT NULL], e.g. VARCHAR(50) DEFAULT ' ' NOT NULL. */
    public String columnPropertySql(Column column) {
        StringBuilder sql = new StringBuilder(columnTypeSql(column));
        String def = defaultSql(column);
        if (def != null) {
            sql.append(" DEFAULT ").append(def);
        }
        if (!column.isAllowNull()) {
            sql.append(" NOT NULL");
        }
        return sql.toString();
    }

    /** The SQL type of the column with its length and precision. */
    private String columnTypeSql(Column column) {
        DataType type = column.getDataType();
        if (type == null) {
            throw new IllegalArgumentException("Column " + column.getNumber() + " has no data type.");
        }
        int length = column.getLength();
        switch (type) {
            case CHAR:
                return withLength("CHAR", length);
            case VARCHAR:
                return withLength("VARCHAR", length);
            case NCHAR:
                return withLength("NCHAR", length);
            case NVARCHAR:
                return withLength("NCHAR VARYING", length);
            case SMALLINT:
                return "SMALLINT";
            case INT:
                return "INT";
            case BIGINT:
                return "BIGINT";
            case DECIMAL:
                if (length > 0) {
                    return "DECIMAL(" + length + "," + column.getPrecision() + ")";
                }
                return column.getPrecision() > 0 ? "DECIMAL(" + column.getPrecision() + "," + column.getScale() + ")"
                        : "DECIMAL";
            case DATETIME:
                return "TIMESTAMP";
            case CLOB:
            case NCLOB:
                return "TEXT";
            default:
                return "BYTEA";
        }
    }

    /** The default as an SQL literal, or null when the column has none. */
    private String defaultSql(Column column) {
        Default colDefault = column.getColDefault();
        if (colDefault == null || colDefault.getValue() == null) {
            return null;
        }
        String value = String.valueOf(colDefault.getValue()).trim();
        int cast = value.lastIndexOf("::");
        if (cast > 0 && value.substring(cast + 2).matches("[A-Za-z ]+")) {
            value = value.substring(0, cast).trim(); // a PostgreSQL default as read back: ' '::character varying
        }
        if (value.isEmpty() || value.equalsIgnoreCase("NULL")) {
            return null;
        }
        String lower = value.toLowerCase(Locale.ENGLISH);
        if (lower.equals("getdate()") || lower.equals("now()") || lower.equals("sysdate")
                || lower.equals("current_timestamp") || lower.equals("systimestamp")) {
            return "CURRENT_TIMESTAMP";
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value;
        }
        DataType type = column.getDataType();
        boolean numeric = type == DataType.SMALLINT || type == DataType.INT || type == DataType.BIGINT
                || type == DataType.DECIMAL;
        if (numeric || type == DataType.BLOB) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    private static String withLength(String name, int length) {
        return length > 0 ? name + "(" + length + ")" : name;
    }
}
