/*
 * Exercises the designer toolbar on the imported shop model. Saving shows the validation results.
 * Submitting shows the generated delta SQL and then writes the dictionary and a new version.
 * Restoring an older version from the history brings back earlier columns. Saving a model whose
 * keys differ only in letter case reports each duplicate. Each test uses its own in-memory H2
 * database, read back over plain JDBC.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;
import kd.bos.designer.ShopModel;

/**
 * The designer's bar: save with the validation results, submit with the delta SQL, restore from the history.
 */
class DataModelDesignerPluginTest {
    /**
     * Each test writes its import zip into this temporary directory.
     */
    @TempDir
    Path dir;

    /**
     * Connects with the URL the console uses; DB_CLOSE_DELAY=-1 keeps the in-memory database
     * alive, so this second connection sees the console's data. A row becomes its first column, or
     * first|second when there are two, and a SQL null prints as null, for example "null|null".
     */
    static List<String> rows(String database, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;MODE=LEGACY");
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + (rs.getMetaData().getColumnCount() > 1 ? "|" + rs.getString(2) : ""));
            }
        }
        return rows;
    }

    @Test
    void saveShowsTheValidationResults() throws Exception {
        Console console = ShopModel.inDesigner("designer15", dir);
        // temporaryStorage is the save button; its results open in the result form.
        String shown = console.execute("bar temporaryStorage");
        assertTrue(shown.contains("[success] 保存成功"), shown);
        assertEquals("bos_dm_result", console.getActiveView().getFormId());
        // T_ITEM has no key and is reported at info level; the single result row shows that
        // T_ORDER passes.
        assertTrue(shown.contains("model=shop, type=表, key=t_item, name=Item, result=表T_ITEM未定义主键。, level=info"), shown);
        assertEquals(1, console.getActiveView().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void submitShowsTheDeltaSqlThenSavesWritesTheDictionaryAndAVersion() throws Exception {
        Console console = ShopModel.inDesigner("designer16", dir);
        console.execute("table t_order");
        console.execute("tab column");
        console.execute("op newcolumn");
        // Row 2 is the new column after FID and FNAME; only its number is set.
        console.execute("set number 2 FQTY");
        console.execute("click btnok");

        String shown = console.execute("bar submit");
        assertEquals("bos_dm_submit", console.getActiveView().getFormId(), shown);
        Map<String, Map<String, String>> sql = (Map<String, Map<String, String>>)
                console.getActiveView().getFormShowParameter().getCustomParam("sqlParameter");
        Map.Entry<String, String> file = sql.get("shop").entrySet().iterator().next();
        // The SQL file name is kd_, a 17-digit stamp, the model number and _table.sql.
        assertTrue(file.getKey().matches("kd_.+_\\d{17}_shop_table\\.sql"), file.getKey());
        // The type, length, default and not-null all come from the new column's defaults, since
        // only the number was set.
        assertEquals("ALTER TABLE T_ORDER ADD FQTY VARCHAR(50) DEFAULT ' ' NOT NULL;\n", file.getValue());
        assertTrue(shown.contains("filename=" + file.getKey()), shown);

        console.execute("set description add qty");
        assertTrue(console.execute("click btnok").contains("[success] 提交成功"));
        assertTrue(rows("designer16", "SELECT FCOLUMNNAME FROM T_META_PDMDICTIONARY WHERE FTABLENAME = 'T_ORDER'").contains("FQTY"));
        // The newest version row is the submit, with its flag and description; the older row has
        // neither.
        assertEquals(List.of("true|add qty", "null|null"),
                rows("designer16", "SELECT FSUBMIT, FDESCRIPTION FROM T_DM_PDMMODELVERSION ORDER BY FOPERATETIME DESC"));
    }

    @Test
    void restoreAnOlderVersionFromTheHistory() throws Exception {
        Console console = ShopModel.inDesigner("designer22", dir);
        console.execute("table t_item");
        console.execute("tab column");
        console.execute("op newcolumn");
        console.execute("click btnok");
        console.execute("bar temporaryStorage");
        console.execute("close");
        // The new column was saved under its default number FFIELD_2.
        assertTrue(console.execute("show").contains("columns: FID, FFIELD_2"));

        console.execute("bar history");
        console.execute("select 0");
        console.execute("click restore");
        // Restoring the selected history row after confirming brings t_item back to FID alone and
        // asks for a refresh.
        String shown = console.execute("answer yes");
        assertTrue(shown.contains("\"status\":\"success\"") && shown.contains("f5Refresh"), shown);
        assertTrue(shown.contains("columns: FID\n"), shown);
    }

    @Test
    void saveFindsPackageTableAndDiagramKeysThatDifferOnlyInCase() throws Exception {
        String head = "<Id>dupkeys</Id><Number>dup</Number><Name>Dup</Name><Isv>kingdee</Isv><BizAppId>1DMAPP000001</BizAppId>";
        // %<s reuses the previous argument, so the key also becomes the name:
        // ("t1","T_Dup","T_Dup") gives key, name and table name T_Dup.
        String table = "<TableAp><Id>%s</Id><Key>%s</Key><Name>%<s</Name><TableName>%s</TableName><ParentId>p1</ParentId></TableAp>";
        // Packages Pkg and pKG, keys T_Dup and t_dUP, and the table names clash only when case is
        // ignored. Both diagrams are keyed Dia but sit in different packages.
        String model = "<PDMEntityMetadata>" + head + "<PackageAps><DMPackageAp><Id>p1</Id><Key>Pkg</Key><Name>A</Name><TableAps>"
                + String.format(table, "t1", "T_Dup", "T_Dup") + String.format(table, "t2", "t_dUP", "t_dUP")
                + "</TableAps></DMPackageAp><DMPackageAp><Id>p2</Id><Key>pKG</Key><Name>B</Name></DMPackageAp></PackageAps></PDMEntityMetadata>";
        String diagram = "<PDMDiagramMetadata>" + head + "<PhysicalDiagramAps><PhysicalDiagram><Id>d1</Id><Key>Dia</Key><Name>D</Name>"
                + "<ParentId>p1</ParentId></PhysicalDiagram><PhysicalDiagram><Id>d2</Id><Key>Dia</Key><Name>D</Name><ParentId>p2</ParentId>"
                + "</PhysicalDiagram></PhysicalDiagramAps></PDMDiagramMetadata>";
        // Only < and > are escaped, as these strings contain no ampersand.
        String kpdm = "<DeployMetadata><DesignMetas><PDMEntityDesignMeta>" + head + "<DataXml>" + escape(model)
                + "</DataXml></PDMEntityDesignMeta><PDMDiagramDesignMeta>" + head + "<DataXml>" + escape(diagram)
                + "</DataXml></PDMDiagramDesignMeta></DesignMetas></DeployMetadata>";
        Path zip = dir.resolve("dup.zip");
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("dup.kpdm"));
            out.write(kpdm.getBytes(StandardCharsets.UTF_8));
        }
        Console console = ConsoleTestSupport.console("designer_dupkeys");
        console.open(Console.DEFAULT_FORM, null);
        for (String command : new String[] {"op import", "upload " + zip, "click import", "link treeentryentity 0"}) {
            console.execute(command);
        }
        String shown = console.execute("bar temporaryStorage");
        // The clash is reported on the second package, pKG, and the message names both the
        // lower-case and upper-case forms.
        assertTrue(shown.contains("type=包, key=pKG, name=B, result=包“标识” 值 “pkg” 或者 “PKG” 已存在"), shown);
        assertTrue(shown.contains("result=表“表名” 值 “t_dup” 或者 “T_DUP” 已存在"), shown);
        assertTrue(shown.contains("result=表“标识” 值 “t_dup” 或者 “T_DUP” 已存在"), shown);
        // Diagrams with the same key are reported even though they belong to different packages.
        assertTrue(shown.contains("type=模型图, key=Dia, name=D, result=模型图“标识” 值 “dia” 或者 “DIA” 已存在"), shown);
    }

    private static String escape(String xml) {
        return xml.replace("<", "&lt;").replace(">", "&gt;");
    }
}
