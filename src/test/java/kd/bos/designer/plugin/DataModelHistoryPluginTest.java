/*
 * Drives the model list through a Console to check the history form. twoModels seeds a master and
 * its extension. history selects a list row, runs the history operation, reads the rows of the
 * bos_datamodel_log_layout list and closes it again. The compare test builds a shop model in the
 * designer, submits it before and after adding a column, and diffs the two versions. The developer
 * and user system properties that the seeding helper sets are cleared after each test, so later
 * tests start without them.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.ShopModel;
import kd.bos.list.BillList;

/**
 * The version rows of a model in bos_datamodel_log_layout, opened from the list's history item: only the
 * model's rows (modelid = id), newest first (operatetime desc); and the compare of two versions from the designer's.
 */
class DataModelHistoryPluginTest {

    @AfterEach
    void resetDeveloper() {
        System.clearProperty("kd.isv.id");
        System.clearProperty("kd.user.id");
    }

    /**
     * Opens the history of the list row at index row and returns that list's rows. The leading use
     * command makes the default list form active even if another form was left open. The closing
     * close brings the console back to the list for the next call.
     */
    private static List<DynamicObject> history(Console console, int row) {
        console.execute("use " + Console.DEFAULT_FORM);
        console.execute("select " + row);
        console.execute("op history");
        // Fails early with a clear message if the history operation opened some other form, before
        // the cast to BillList below.
        assertEquals("bos_datamodel_log_layout", console.getActiveView().getFormId());
        List<DynamicObject> rows = ((BillList) console.getActiveView().getControl("billlistap")).getRows();
        console.execute("close");
        return rows;
    }

    @Test
    void historyListsTheModelsVersionsNewestFirst() {
        Console console = DataModelListBrowseTest.twoModels("history");

        // demo: created by user 1, then logged again when user 2 cancelled an extend of it
        List<DynamicObject> master = history(console, 0);
        // Two versions for the master: its creation by user 1 and the entry logged while user 2
        // worked on it. The extension's own version is kept out by the modelid filter.
        assertEquals(2, master.size(), master.toString());
        for (DynamicObject version : master) {
            assertEquals(DataModelListBrowseTest.MASTER, version.getString("modelid"));
        }
        // Newest first: index 0 is user 2's later entry and index 1 is the creation by user 1.
        assertEquals(2L, master.get(0).getLong("operator"));
        assertEquals(1L, master.get(1).getLong("operator"));
        assertTrue(master.get(0).getDate("operatetime").after(master.get(1).getDate("operatetime")), master.toString());

        // Row 1 of the list is the extension; only its completed extend wrote a version, so it has
        // exactly one row.
        List<DynamicObject> ext = history(console, 1);
        assertEquals(1, ext.size(), ext.toString());
        assertEquals(DataModelListBrowseTest.EXT, ext.get(0).getString("modelid"));
        assertEquals("isvb_demo_ext", ext.get(0).getString("modelnumber"));
    }

    @Test
    void compareShowsTheColumnAddedBetweenTwoVersions(@TempDir Path dir) throws IOException {
        Console console = ShopModel.inDesigner("historycompare", dir);
        // Submits and confirms a first version, then adds column fremark (type 1, length 200) to
        // t_order. It then submits and confirms a second version, opens the history and selects
        // both version rows.
        for (String command : new String[] {"bar submit", "click btnok", "table t_order", "tab column", "op newcolumn",
            "set number fremark", "set name Remark", "set columntype 1", "set length 200", "click btnok", "bar submit",
            "click btnok", "bar history", "select 0 1"}) {
            console.execute(command);
        }
        String diff = console.execute("click compare");
        assertTrue(diff.contains("[open] bos_devp_metadatadiff"), diff);
        // Diff lines begin with + or -. The new column's name and length must appear as added
        // lines.
        assertTrue(diff.matches("(?s).*\\n\\+ *<ColumnName>fremark</ColumnName>\\n.*"), diff);
        assertTrue(diff.matches("(?s).*\\n\\+ *<ColumnLength>200</ColumnLength>\\n.*"), diff);
        // No changed line may mention FNAME, which is the same in both versions.
        assertTrue(!diff.matches("(?s).*\\n[-+][^\\n]*FNAME.*"), diff);
    }
}
