/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.utils.PDMCompare: the delta DDL that turns the base model into
 * the current one. Tables, columns and indexes are matched by number (any case). getSqlScript() gives at most two
 * scripts, run in this order: "table" (CREATE TABLE for new tables, ADD for new columns, ALTER COLUMN for a changed
 * type, length, precision, default or nullability, and a comment with the commented-out DROP for columns and tables
 * that the current model no longer has) and "constraint" (DROP INDEX for removed and changed indexes, the primary
 * key dropped and added when it changed, added when new, dropped when removed, then CREATE INDEX for new and changed
 * indexes, and the key and indexes of new tables). The map is empty when the models agree.
 */
package kd.bos.datamodel.pdm.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

public class PDMCompare {
    private static final String TABLE_SCRIPT = "table";
    private static final String CONSTRAINT_SCRIPT = "constraint";

    private final ScriptGenerator generator = ScriptGenerator.createScriptGenerator();
    private final Map<String, String> sqlScript = new LinkedHashMap<>();

    /** Compares current with base (null = an empty model) and keeps the delta scripts for getSqlScript(). */
    public void compare(PDModel current, PDModel base) {
        sqlScript.clear();
        StringBuilder tableSql = new StringBuilder();
        StringBuilder constraintSql = new StringBuilder();
        Map<String, Table> baseTables = new LinkedHashMap<>();
        if (base != null) {
            for (Table table : base.getTables()) {
                baseTables.put(key(table.getNumber()), table);
            }
        }
        for (Table table : current.getTables()) {
            Table old = baseTables.remove(key(table.getNumber()));
            if (old == null) {
                tableSql.append(generator.createTableSql(table));
                line(constraintSql, generator.createConstraintSql(table));
                line(constraintSql, generator.createIndexesSql(table));
            } else {
                compareTable(table, old, tableSql, constraintSql);
            }
        }
        for (Table old : baseTables.values()) {
            tableSql.append(String.format("-- 表%s已不在模型中，脚本不删除表：DROP TABLE %s;\n",
                    old.getNumber(), old.getNumber()));
        }
        if (tableSql.length() > 0) {
            sqlScript.put(TABLE_SCRIPT, tableSql.toString());
        }
        if (constraintSql.length() > 0) {
            sqlScript.put(CONSTRAINT_SCRIPT, constraintSql.toString());
        }
    }

    public Map<String, String> getSqlScript() {
        return sqlScript;
    }

    private void compareTable(Table table, Table old, StringBuilder tableSql, StringBuilder constraintSql) {
        Map<String, Column> oldColumns = new LinkedHashMap<>();
        for (Column column : old.getColumns()) {
            oldColumns.put(key(column.getNumber()), column);
        }
        for (Column column : table.getColumns()) {
            Column oldColumn = oldColumns.remove(key(column.getNumber()));
            if (oldColumn == null) {
                line(tableSql, generator.createAddColumnSql(table, column));
            } else {
                line(tableSql, generator.createAlterColumnSql(table, column, oldColumn));
            }
        }
        for (Column column : oldColumns.values()) {
            tableSql.append(String.format("-- 表%s的字段%s已不在模型中，脚本不删除字段：ALTER TABLE %s DROP COLUMN %s;\n",
                    table.getNumber(), column.getNumber(), table.getNumber(), column.getNumber()));
        }

        Map<String, Index> oldIndexes = new LinkedHashMap<>();
        for (Index index : old.getIndexes()) {
            oldIndexes.put(key(index.getNumber()), index);
        }
        List<Index> created = new ArrayList<>();
        for (Index index : table.getIndexes()) {
            Index oldIndex = oldIndexes.remove(key(index.getNumber()));
            if (oldIndex == null) {
                created.add(index);
            } else if (!generator.createIndexSql(table, index).equalsIgnoreCase(generator.createIndexSql(table, oldIndex))) {
                line(constraintSql, generator.createDropIndexSql(old, oldIndex.getNumber()));
                created.add(index);
            }
        }
        for (Index oldIndex : oldIndexes.values()) {
            line(constraintSql, generator.createDropIndexSql(old, oldIndex.getNumber()));
        }

        PrimaryKey oldPk = old.getPrimaryKey();
        String pkSql = generator.createConstraintSql(table);
        String oldPkSql = generator.createConstraintSql(old);
        if (!pkSql.equalsIgnoreCase(oldPkSql)) {
            if (!oldPkSql.isEmpty()) {
                boolean named = oldPk.getNumber() != null && !oldPk.getNumber().trim().isEmpty();
                line(constraintSql, named ? generator.createDropConstraintSql(old, oldPk.getNumber())
                        : "ALTER TABLE " + old.getNumber() + " DROP PRIMARY KEY;");
            }
            line(constraintSql, pkSql);
        }
        for (Index index : created) {
            line(constraintSql, generator.createIndexSql(table, index));
        }
    }

    private static void line(StringBuilder sb, String sql) {
        if (sql != null && !sql.isEmpty()) {
            sb.append(sql).append('\n');
        }
    }

    private static String key(String number) {
        return number == null ? "" : number.toUpperCase(Locale.ENGLISH);
    }
}
