/*
 * Adds column fremark to t_shop_order in the designer of the shop model built by
 * DataModelDBNewPluginTest, then checks the submit form. The form lists one table script, a cancel
 * saves no version, and OK writes a version row with submit true and the given description. The
 * history then compares the two versions and exports their delta as a zip holding one .sql file,
 * read back from the list form's last URL.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;

/**
 * The delta SQL forms: submitting from the designer through bos_dm_submit (compass job 16), and the delta SQL
 * between two versions from the history, exported as a zip of .sql files (compass job 10).
 */
class DataModelSqlPluginTest {
    /**
     * The statement expected in the table script once fremark has been added.
     */
    private static final String ALTER = "ALTER TABLE t_shop_order ADD fremark VARCHAR(200)";

    @Test
    void submitWritesAVersionAndTheHistoryExportsTheDeltaSql() throws IOException {
        Console console = DataModelDBNewPluginTest.shop("sqlforms");
        for (String command : new String[] {"link treeentryentity 0", "table t_shop_order", "tab column", "op newcolumn",
            "set number fremark", "set name Remark", "set columntype 1", "set length 200", "click btnok"}) {
            console.execute(command);
        }
        String submit = console.execute("bar submit");
        assertTrue(submit.contains("[open] bos_dm_submit") && submit.contains("entry entryentity (1 rows)"), submit);
        String file = console.getActiveView().getModel().getValue("filename", 0).toString();
        // The file name is kd_5.0, a run of 17 digits, the model number shop and the table part.
        assertTrue(file.matches("kd_5\\.0_\\d{17}_shop_table\\.sql"), file);
        // Opening the entry's row shows the script content in bos_dm_sqlcontent.
        String content = console.execute("link entryentity 0");
        assertTrue(content.contains("[open] bos_dm_sqlcontent " + file) && content.contains(ALTER), content);
        console.execute("close");

        // cancel submits nothing
        String cancelled = console.execute("click btncancel");
        assertTrue(!cancelled.contains("提交成功") && !cancelled.contains(" returns "), cancelled);
        // Only the version that existed before the submit form remains.
        assertEquals(1, DataModelDeletePluginTest.versions(DataModelDBNewPluginTest.SHOP));

        console.execute("bar submit");
        console.execute("set description add remark");
        String submitted = console.execute("click btnok");
        assertTrue(submitted.contains("\"submit\":\"true\"") && submitted.contains("[success] 提交成功"), submitted);
        // Takes the newest version row. An empty table gives null, which would fail the equals
        // below.
        List<String> version = DB.query(DBRoute.meta, "SELECT FSUBMIT, FDESCRIPTION FROM T_DM_PDMMODELVERSION"
                + " ORDER BY FOPERATETIME DESC", new Object[0], rs -> rs.next() ? List.of(rs.getString(1), rs.getString(2)) : null);
        assertEquals(List.of("true", "add remark"), version);

        // the two versions from the history
        for (String command : new String[] {"use " + Console.DEFAULT_FORM, "select 0", "op history", "select 0 1"}) {
            console.execute(command);
        }
        String sql = console.execute("click sql");
        // For the history export the description field is hidden.
        assertTrue(sql.contains("[open] bos_dm_submit") && sql.contains("hidden: description"), sql);
        String exported = console.execute("click btnok");
        assertTrue(exported.contains("\"exportSql\":\"true\"") && exported.contains("[download] "), exported);
        console.execute("use " + Console.DEFAULT_FORM);
        FormView list = console.getActiveView();
        // The export's download URL is the last one the list view recorded; it is a file URI
        // turned into a local path.
        String url = list.getUrls().get(list.getUrls().size() - 1);
        try (ZipFile zip = new ZipFile(Paths.get(URI.create(url)).toFile())) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            assertEquals(1, entries.size());
            // The single entry sits under the datamodel/1.0/main/dmdemo/metadata path.
            assertTrue(entries.get(0).getName().matches("datamodel/1\\.0/main/dmdemo/metadata/kd_5\\.0_\\d{17}_shop_table\\.sql"),
                    entries.get(0).getName());
            assertTrue(new String(zip.getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8).contains(ALTER));
        }
    }
}
