/*
 * Compares an imported shop model with tables already in the in-memory H2 database of the same
 * name, then downloads the delta SQL of the checked nodes. The test creates T_ORDER with a shorter
 * FNAME, an extra FOLD column and an old index, so the compare tree has a node for each difference
 * and T_ITEM appears only on the model side. The downloaded zip of scripts is read into a sorted
 * map keyed by a shortened file name.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.TreeMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.designer.ShopModel;

/**
 * Compare a model with the live database (bos_dm_compare), pick differences and download their delta SQL.
 */
class DataModelMergePluginTest {
    @TempDir
    Path dir;

    @Test
    void compareWithTheDatabaseShowsTheDiffAndDownloadsTheDeltaSqlOfCheckedNodes() throws Exception {
        Console console = ShopModel.imported("merge11", dir);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so later
        // reads still see the table and index.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:merge11;DB_CLOSE_DELAY=-1;MODE=LEGACY")) {
            connection.createStatement().execute("CREATE TABLE T_ORDER (FID BIGINT DEFAULT 0 NOT NULL, FNAME VARCHAR(30), FOLD INT,"
                    + " CONSTRAINT PK_T_ORDER PRIMARY KEY (FID)); CREATE INDEX IDX_ORDER_OLD ON T_ORDER (FOLD)");
        }
        console.execute("select 0");
        String shown = console.execute("op modelcompare");
        assertEquals("bos_dm_compare", console.getActiveView().getFormId(), shown);
        // Each expected node is printed as key, name and colour: the two T_ORDER columns that
        // differ, both indexes, and table T_ITEM with its FID column.
        for (String node : new String[] {"T_ORDER  T_ORDER  #FF991C", "T_ORDER$$FNAME$$column  FNAME  #FF991C",
            "T_ORDER$$FOLD$$column  FOLD  #FB2323", "T_ORDER$$IDX_ORDER_NAME$$index  IDX_ORDER_NAME  #1BA854",
            "T_ORDER$$IDX_ORDER_OLD$$index  IDX_ORDER_OLD  #FB2323", "T_ITEM  T_ITEM  #1BA854", "T_ITEM$$FID$$column  FID  #1BA854"}) {
            assertTrue(shown.contains(node), node + "\n" + shown);
        }
        // The primary key and FID of T_ORDER are the same on both sides and get no node.
        assertTrue(!shown.contains("PK_T_ORDER") && !shown.contains("T_ORDER_primary") && !shown.contains("T_ORDER$$FID"), shown);

        // FNAME's node lists two property rows: length 30 in the database against 50 in the model,
        // and the default ' ' present only on the model side.
        shown = console.execute("node T_ORDER$$FNAME$$column");
        assertTrue(shown.contains("(2 rows)") && shown.contains("elementkey=FNAME (#FF991C), propertykey=长度, basevalue=30, currvalue=50")
                && shown.contains("propertykey=默认值, currvalue=' '"), shown);
        // Searching the tree by name moves the focus to the matching node.
        shown = console.execute("search searchap IDX_ORDER_OLD");
        assertTrue(shown.contains("IDX_ORDER_OLD  <focus>"), shown);

        // Checks every differing node, then next opens bos_dm_sql on its sql tab.
        console.execute("check T_ORDER T_ORDER$$FNAME$$column T_ORDER$$FOLD$$column T_ORDER$$IDX_ORDER_NAME$$index"
                + " T_ORDER$$IDX_ORDER_OLD$$index T_ITEM T_ITEM$$FID$$column");
        shown = console.execute("click next");
        assertTrue(shown.contains("[open] bos_dm_sql") && shown.contains("tab tabap: sql"), shown);
        shown = console.execute("click btnok");
        // The download line gives a file URI of the script zip.
        Matcher url = Pattern.compile("\\[download\\] (\\S+)").matcher(shown);
        assertTrue(url.find(), shown);
        Map<String, String> files = new TreeMap<>();
        try (ZipFile zip = new ZipFile(Path.of(new URI(url.group(1))).toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Strips everything up to _shop_, so entries are keyed as constraint.sql and
                // table.sql whatever prefix comes before.
                String name = entry.getName().replaceAll(".*_shop_", "");
                files.put(name, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Index changes go to constraint.sql. Column and table changes go to table.sql, where
        // FOLD's drop appears only as a commented line.
        assertEquals("DROP INDEX IDX_ORDER_OLD;\nCREATE INDEX IDX_ORDER_NAME ON T_ORDER (FNAME);\n", files.get("constraint.sql"));
        assertEquals("ALTER TABLE T_ORDER ALTER COLUMN FNAME SET DATA TYPE VARCHAR(50);\n"
                + "ALTER TABLE T_ORDER ALTER COLUMN FNAME SET DEFAULT ' ';\n"
                + "-- 表T_ORDER的字段FOLD已不在模型中，脚本不删除字段：ALTER TABLE T_ORDER DROP COLUMN FOLD;\n"
                + "CREATE TABLE T_ITEM (\n    FID BIGINT\n);\n", files.get("table.sql"));
    }
}
