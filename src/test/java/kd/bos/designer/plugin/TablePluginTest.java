/*
 * Drives the table editor through a text console, the way a user would: it opens a table, switches
 * tabs, runs operations, sets cells and clicks buttons. Each test then checks the console's
 * printed output or values read from the active view's model. Most tests start from
 * ShopModel.inDesigner, given a name and the temporary directory, and one test builds its model
 * from a database instead. The checks cover identifier rules, duplicate column codes, index and
 * key checks on OK, DDL rendering and the defaults each column type brings.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.designer.ConsoleTestSupport;
import kd.bos.designer.ShopModel;

/**
 * The table editor (bos_modelasset_table) opened from the designer: edits, its checks, the DDL tab and OK.
 */
class TablePluginTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, and it is handed to
     * ShopModel.inDesigner.
     */
    @TempDir
    Path dir;

    /**
     * Reads one cell of the active view's model by field and row and turns it into text with
     * String.valueOf, so an empty cell compares as the string "null".
     */
    private static String value(Console console, String field, int row) {
        return String.valueOf(console.getActiveView().getModel().getValue(field, row));
    }

    @Test
    void editColumnsIndexAndKeyThenOkPutsTheTableBackIntoTheDesigner() throws Exception {
        Console console = ShopModel.inDesigner("table17", dir);
        console.execute("table t_order");
        // A code with capitals and a hyphen is refused with a message, and the next line checks
        // that the old code stays in the field.
        assertTrue(console.execute("set tablenumber T-Order").contains("标识必须由小写字母、数字或下划线组成"));
        assertEquals("t_order", console.getActiveView().getModel().getValue("tablenumber"));

        console.execute("tab column");
        // Two new rows join the table's two existing ones, making rows 0 to 3, with the new ones
        // at 2 and 3.
        console.execute("op newcolumn");
        console.execute("op newcolumn");
        console.execute("set number 2 FQTY");
        console.execute("set columntype 2 " + DataType.INT.getValue());
        console.execute("set number 1 FTITLE");
        // Row 1 held FNAME, the column the model's index uses, so renaming it to FTITLE carries
        // over into the first index's column list, which is expected as ,FTITLE, with surrounding
        // commas.
        assertEquals(",FTITLE,", value(console, "index_columns", 0));
        // Row 3 may not take FQTY, which row 2 already holds, so the change is refused as a
        // duplicate.
        assertTrue(console.execute("set number 3 FQTY").contains("值FQTY已存在"));
        console.execute("select 3");
        console.execute("op column");
        // Running the column operation on the selected row 3 removes it, taking the column entry
        // from 4 rows down to 3.
        assertEquals(3, console.getActiveView().getModel().getEntryEntity("columnentryentity").size());

        console.execute("tab index");
        console.execute("op newindex");
        // A new index starts with no columns, so OK is refused with an error naming it IDX_2 on
        // the table, now shown in upper case as T_ORDER.
        assertTrue(console.execute("click btnok").contains("[error] 表T_ORDER的索引IDX_2未定义列。"));
        // Row 1 of the index entry is the new IDX_2, and giving it FQTY clears that error.
        console.execute("set index_columns 1 FQTY");
        console.execute("tab primarykey");
        console.execute("set primarykeyname 0 PK_ORDER");
        String shown = console.execute("click btnok");
        // The report counts 3 columns after the removal and 2 indexes, the model's existing one
        // plus IDX_2.
        assertTrue(shown.contains("[designer] table T_ORDER updated: 3 columns, 2 indexes, primary key PK_ORDER"), shown);
        assertTrue(shown.contains("columns: FID, FTITLE, FQTY\n"), shown);
    }

    @Test
    void aRejectedColumnCodeAndAKeyWithoutColumnsLeaveTheTableSound() throws Exception {
        Console console = ShopModel.inDesigner("tablekeep", dir);
        console.execute("table t_order");
        console.execute("tab column");
        // F-NAME is refused because of its hyphen, and both the column code and the index that
        // refers to it keep FNAME.
        assertTrue(console.execute("set number 1 F-NAME").contains("字段名必须由字母、数字或下划线组成"));
        assertEquals("FNAME", value(console, "number", 1));
        assertEquals("FNAME", value(console, "index_columns", 0));
        // Closes the t_order editor before t_item is opened.
        console.execute("close");

        console.execute("table t_item");
        console.execute("tab primarykey");
        console.execute("op newprimarykey");
        // The new key, named PK_1, has its column list cleared, so OK must refuse it with a
        // no-columns error.
        console.execute("set primarykeycolumns 0 null");
        String shown = console.execute("click btnok");
        assertTrue(shown.contains("[error] 表T_ITEM的主键PK_1未定义列。"), shown);
    }

    @Test
    void anUpperCaseIdentifierMadeFromTheDatabaseIsKeptOnOk() {
        Console console = ConsoleTestSupport.console("tableupper");
        console.open(Console.DEFAULT_FORM, null);
        // Builds a model from a database: it makes a new model from the DB with business app, code
        // and name, picks the first listed table, confirms, then opens the first tree node and the
        // table BD_INDUSTRY.
        for (String command : new String[] {"op dbnew", "set bizapp 1DMAPP000001", "set number upper", "set name Upper",
            "click selecttables", "select entryentity 0", "click btnok", "click ok", "link treeentryentity 0", "table BD_INDUSTRY"}) {
            console.execute(command);
        }
        String shown = console.execute("click btnok");
        // The OK report lists the table with BD_INDUSTRY in both of its name columns, still in
        // upper case.
        assertTrue(shown.contains("\n  table BD_INDUSTRY  BD_INDUSTRY  "), shown);
    }

    @Test
    void ddlTabShowsCreateTableKeyAndIndexes() throws Exception {
        Console console = ShopModel.inDesigner("table18", dir);
        console.execute("table t_order");
        String shown = console.execute("tab ddl");
        // Expected DDL: FID BIGINT with default 0 and NOT NULL, FNAME VARCHAR(50) with a blank
        // default and nullable, the key as a separate ALTER TABLE, and a blank line before the
        // index.
        assertTrue(shown.contains("CREATE TABLE T_ORDER (\n    FID BIGINT DEFAULT 0 NOT NULL,\n    FNAME VARCHAR(50) DEFAULT ' '\n);\n"
                + "ALTER TABLE T_ORDER ADD CONSTRAINT PK_T_ORDER PRIMARY KEY (FID);\n\n"
                + "CREATE INDEX IDX_ORDER_NAME ON T_ORDER (FNAME);"), shown);
    }

    @Test
    void faultsBlockOkOnlyOnEditedElements() throws Exception {
        Console console = ShopModel.inDesigner("tablelevels", dir);
        // T_ITEM has no primary key: untouched, that is only a warning and OK goes through
        console.execute("table t_item");
        assertTrue(console.execute("click btnok").contains("[designer] table T_ITEM updated"));
        // once one of its columns is edited, the same fault is an error and OK is refused
        console.execute("table t_item");
        console.execute("tab column");
        // Changing row 0's column code counts as an edit of T_ITEM, which raises the missing-key
        // fault to an error.
        console.execute("set number 0 FITEMID");
        String shown = console.execute("click btnok");
        assertTrue(shown.contains("[error] 表T_ITEM未定义主键。"), shown);
    }

    @Test
    void columnTypesOfferedWithTheirCodesAndTheirDefaultsAndSqlTypes() throws Exception {
        Console console = ShopModel.inDesigner("tabletypes", dir);
        console.execute("table t_item");
        String shown = console.execute("tab column");
        // The type combo lists each option as code=label, BLOB and NCLOB carry a second name in
        // parentheses, and the next assertion checks that no label starts with CLOB.
        assertTrue(shown.contains(DataType.VARCHAR.getValue() + "=VARCHAR") && shown.contains(DataType.BLOB.getValue() + "=BLOB(IMAGE)")
                && shown.contains(DataType.NCLOB.getValue() + "=NCLOB(NTEXT)"), shown);
        assertFalse(shown.contains("=CLOB"), shown);
        // a new column is VARCHAR(50) with a blank default
        console.execute("op newcolumn");
        // Row 1 is the new column, after T_ITEM's existing row 0, and it shows up in the DDL as
        // FFIELD_2.
        assertEquals(String.valueOf(DataType.VARCHAR.getValue()), value(console, "columntype", 1));
        assertEquals("' '", value(console, "default", 1));
        // Each case gives the type to set, the default the editor must then fill in, and the
        // column's DDL. For example, DATETIME gets getdate(), which is rendered as DEFAULT
        // CURRENT_TIMESTAMP, and CHAR's '0' comes with NOT NULL.
        Object[][] cases = {{DataType.CHAR, "'0'", "CHAR(50) DEFAULT '0' NOT NULL"}, {DataType.DATETIME, "getdate()", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"}};
        for (Object[] c : cases) {
            // Each round switches back to the column tab, because the round before it ended on the
            // DDL tab.
            console.execute("tab column");
            console.execute("set columntype 1 " + ((DataType) c[0]).getValue());
            assertEquals(c[1], value(console, "default", 1), c[0].toString());
            String ddl = console.execute("tab ddl");
            assertTrue(ddl.contains("FFIELD_2 " + c[2]), ddl);
        }
    }
}
