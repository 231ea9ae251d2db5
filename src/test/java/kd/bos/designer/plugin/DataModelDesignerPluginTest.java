package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.designer.ShopModel;

/**
 * The designer's bar: save with the validation results, submit with the delta SQL, restore from the history.
 */
class DataModelDesignerPluginTest {
    @TempDir
    Path dir;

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
        String shown = console.execute("bar temporaryStorage");
        assertTrue(shown.contains("[success] 保存成功"), shown);
        assertEquals("bos_dm_result", console.getActiveView().getFormId());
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
        console.execute("set number 2 FQTY");
        console.execute("click btnok");

        String shown = console.execute("bar submit");
        assertEquals("bos_dm_submit", console.getActiveView().getFormId(), shown);
        Map<String, Map<String, String>> sql = (Map<String, Map<String, String>>)
                console.getActiveView().getFormShowParameter().getCustomParam("sqlParameter");
        Map.Entry<String, String> file = sql.get("shop").entrySet().iterator().next();
        assertTrue(file.getKey().matches("kd_.+_\\d{17}_shop_table\\.sql"), file.getKey());
        assertEquals("ALTER TABLE T_ORDER ADD FQTY VARCHAR(50) DEFAULT ' ' NOT NULL;\n", file.getValue());
        assertTrue(shown.contains("filename=" + file.getKey()), shown);

        console.execute("set description add qty");
        assertTrue(console.execute("click btnok").contains("[success] 提交成功"));
        assertTrue(rows("designer16", "SELECT FCOLUMNNAME FROM T_META_PDMDICTIONARY WHERE FTABLENAME = 'T_ORDER'").contains("FQTY"));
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
        assertTrue(console.execute("show").contains("columns: FID, FFIELD_2"));

        console.execute("bar history");
        console.execute("select 0");
        console.execute("click restore");
        String shown = console.execute("answer yes");
        assertTrue(shown.contains("\"status\":\"success\"") && shown.contains("f5Refresh"), shown);
        assertTrue(shown.contains("columns: FID\n"), shown);
    }
}
