/*
 * Checks PDMModelCompare, which takes a current and a base PDModel and returns scripts keyed first
 * by model id, then by file name. It is exercised from two sides: through the list history of a
 * shop model, and directly on hand-built models. orders builds table T_A in its base or current
 * form, and sql picks the table or constraint script of model m by file-name suffix. The direct
 * test also runs the scripts on an in-memory H2 database to show that the delta turns the base
 * into the current schema. Last, it checks that a column without a type makes the compare throw.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.designer.ConsoleTestSupport;
import kd.bos.designer.ShopModel;

/**
 * The delta SQL between two versions of a model: from the list's history, and the delta cases it is made of.
 */
class PDMModelCompareTest {
    @TempDir
    Path dir;

    @Test
    void historySqlBetweenTwoVersionsIsExportedAsZip() throws Exception {
        Console console = ShopModel.inDesigner("versions10", dir);
        // Adds column FQTY to t_order, submits and confirms a second version, then closes the
        // designer to return to the list.
        console.execute("table t_order");
        console.execute("tab column");
        console.execute("op newcolumn");
        console.execute("set number 2 FQTY");
        console.execute("click btnok");
        console.execute("bar submit");
        console.execute("click btnok");
        console.execute("close");

        console.execute("select 0");
        console.execute("op history");
        console.execute("select 0 1");
        String shown = console.execute("click sql");
        assertTrue(shown.contains("[open] bos_dm_submit") && shown.contains("_shop_table.sql"), shown);
        shown = console.execute("click btnok");
        // The output holds the JSON-escaped script that adds FQTY and a download of shop.zip.
        assertTrue(shown.contains("_shop_table.sql\":\"ALTER TABLE T_ORDER ADD FQTY VARCHAR(50) DEFAULT ' ' NOT NULL;\\n\"")
                && shown.matches("(?s).*\\[download\\] \\S+/shop\\.zip.*"), shown);
    }

    /**
     * Builds a column. def is the default's SQL text, quoted for strings, or null for no default.
     */
    private static Column column(String name, DataType type, int length, boolean allowNull, String def) {
        Column column = new Column(name);
        column.setDataType(type);
        column.setLength(length);
        column.setAllowNull(allowNull);
        column.setDefaultValue(def);
        return column;
    }

    /**
     * Base (false): FNAME VARCHAR(30), nullable with no default; FOLD INT; non-unique IDX_A_NAME;
     * IDX_A_OLD on FOLD; key on FID. Current (true): FNAME VARCHAR(50) NOT NULL with default ' ';
     * FQTY DECIMAL(18) in place of FOLD; unique IDX_A_NAME; no IDX_A_OLD; key on FID and FNAME.
     */
    private static Table orders(boolean current) {
        Table table = new Table("T_A");
        table.addColumn(column("FID", DataType.BIGINT, 0, false, "0"));
        table.addColumn(column("FNAME", DataType.VARCHAR, current ? 50 : 30, !current, current ? "' '" : null));
        table.addColumn(current ? column("FQTY", DataType.DECIMAL, 18, true, "0") : column("FOLD", DataType.INT, 0, true, null));
        Index name = new Index("IDX_A_NAME");
        name.addColumn("FNAME", true);
        name.setUnique(current);
        table.addIndex(name);
        if (!current) {
            Index old = new Index("IDX_A_OLD");
            old.addColumn("FOLD", true);
            table.addIndex(old);
        }
        PrimaryKey pk = new PrimaryKey("PK_A");
        pk.addCol("FID");
        if (current) {
            pk.addCol("FNAME");
        }
        table.setPrimaryKey(pk);
        return table;
    }

    private static String sql(PDModel current, PDModel base, String part) {
        // An empty map means no differences. Otherwise it returns the first file of model m whose
        // name ends in _part.sql, or an empty string if none does.
        Map<String, Map<String, String>> sql = new PDMModelCompare().comparePDModel(current, base);
        return sql.isEmpty() ? "" : sql.get("m").entrySet().stream().filter(e -> e.getKey().endsWith("_" + part + ".sql"))
                .map(Map.Entry::getValue).findFirst().orElse("");
    }

    @Test
    void deltaSqlTurnsTheBaseIntoTheCurrentModel() throws Exception {
        ConsoleTestSupport.console("deltacases");
        PDModel base = new PDModel("m", "m");
        base.getTables().add(orders(false));
        base.getTables().add(new Table("T_GONE"));
        PDModel current = new PDModel("m", "m");
        current.getTables().add(orders(true));
        Table added = new Table("T_NEW");
        added.addColumn(column("FID", DataType.BIGINT, 0, false, "0"));
        added.setPrimaryKey(new PrimaryKey("PK_NEW"));
        added.getPrimaryKey().addCol("FID");
        current.getTables().add(added);

        // Comparing a model with itself yields no scripts at all.
        assertTrue(new PDMModelCompare().comparePDModel(base, base).isEmpty());
        String table = sql(current, base, "table");
        String constraint = sql(current, base, "constraint");
        // FNAME's type, default and nullability change in that order. Nulls are filled with ' '
        // before SET NOT NULL so existing rows pass. The removed FOLD column and table T_GONE
        // appear only as commented lines.
        assertEquals("ALTER TABLE T_A ALTER COLUMN FNAME SET DATA TYPE VARCHAR(50);\n"
                + "ALTER TABLE T_A ALTER COLUMN FNAME SET DEFAULT ' ';\n"
                + "UPDATE T_A SET FNAME = ' ' WHERE FNAME IS NULL;\n"
                + "ALTER TABLE T_A ALTER COLUMN FNAME SET NOT NULL;\n"
                + "ALTER TABLE T_A ADD FQTY DECIMAL(18,0) DEFAULT 0;\n"
                + "-- 表T_A的字段FOLD已不在模型中，脚本不删除字段：ALTER TABLE T_A DROP COLUMN FOLD;\n"
                + "CREATE TABLE T_NEW (\n    FID BIGINT DEFAULT 0 NOT NULL\n);\n"
                + "-- 表T_GONE已不在模型中，脚本不删除表：DROP TABLE T_GONE;\n", table);
        // Old indexes and the key are dropped before the new ones are made. IDX_A_NAME is dropped
        // and recreated as unique, and PK_A is re-added on two columns.
        assertEquals("DROP INDEX IDX_A_NAME;\nDROP INDEX IDX_A_OLD;\n"
                + "ALTER TABLE T_A DROP CONSTRAINT PK_A;\nALTER TABLE T_A ADD CONSTRAINT PK_A PRIMARY KEY (FID, FNAME);\n"
                + "CREATE UNIQUE INDEX IDX_A_NAME ON T_A (FNAME);\n"
                + "ALTER TABLE T_NEW ADD CONSTRAINT PK_NEW PRIMARY KEY (FID);\n", constraint);

        // the scripts run: the base built from nothing, then the delta, on the database
        PDModel empty = new PDModel("m", "m");
        // Removes T_GONE, which was added at index 1, so the base built below matches the tables
        // the delta expects.
        base.getTables().remove(1);
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:deltacases;DB_CLOSE_DELAY=-1;MODE=LEGACY")) {
            // Runs the base's own scripts, made against an empty model, then the delta. Lines
            // starting with -- are blanked before execution.
            for (String script : new String[] {sql(base, empty, "table"), sql(base, empty, "constraint"), table, constraint}) {
                connection.createStatement().execute(script.replaceAll("(?m)^--.*$", ""));
            }
            // the key is now (FID, FNAME), FNAME is unique
            connection.createStatement().execute("INSERT INTO T_A (FID, FNAME, FQTY) VALUES (1, 'x', 1), (1, 'y', 2)");
            // A second x in FNAME breaks the unique index even with a new FID, so H2 throws.
            assertThrows(SQLException.class, () -> connection.createStatement().execute("INSERT INTO T_A (FID, FNAME) VALUES (2, 'x')"));
        }
        // a compare that fails is an error, not an empty delta
        Table untyped = new Table("T_UNTYPED");
        untyped.addColumn(new Column("FID"));
        current.getTables().add(untyped);
        // T_UNTYPED's FID has no data type set, so the compare throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PDMModelCompare().comparePDModel(current, base));
    }
}
