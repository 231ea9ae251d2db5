/*
 * Deletes models from the model list and checks the metadata tables directly. Starting from a
 * master model and its extension, it expects two refusals: one for a model of another developer,
 * and one for a master that still has an extension. The extension is then deleted from a second
 * list page, the stale first page refuses to delete it again, and finally the master is deleted.
 * Counts of version rows and design rows confirm that deletion removes both.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Deleting a model from the model list (compass job 6): delete -> bos_modellist_del -> ok, and the list's
 * refusals before the form opens.
 */
class DataModelDeletePluginTest {

    /**
     * Both properties are JVM-wide, so they are cleared after each test.
     */
    @AfterEach
    void resetDeveloper() {
        System.clearProperty("kd.isv.id");
        System.clearProperty("kd.user.id");
    }

    static int versions(String modelId) {
        return DB.query(DBRoute.meta, "SELECT COUNT(*) FROM T_DM_PDMMODELVERSION WHERE FMODELID = ?", new Object[] {modelId},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Adds the entity design rows and diagram design rows for the id; 2 means both exist, 0 means
     * both are gone.
     */
    private static int designRows(String modelId) {
        return DB.query(DBRoute.meta, "SELECT (SELECT COUNT(*) FROM T_META_PDMENTITYDESIGN WHERE FID = ?)"
                + " + (SELECT COUNT(*) FROM T_META_PDMDIAGRAMDESIGN WHERE FID = ?)", new Object[] {modelId, modelId},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static String delete(Console console, int row) {
        console.execute("select " + row);
        return console.execute("op delete");
    }

    @Test
    void deleteDropsTheModelAndItsVersionsAfterTheRefusals() {
        // demo by kingdee, its extension by isvb (the current developer now)
        Console console = DataModelListBrowseTest.twoModels("delete");
        String master = DataModelListBrowseTest.MASTER;
        String ext = DataModelListBrowseTest.EXT;
        String firstPage = console.getActiveView().getPageId();
        // Before any deletion the extension has versions and both design rows.
        assertTrue(versions(ext) > 0 && designRows(ext) == 2);

        // Row 0 is the master; the current developer does not own it, so an error is shown and the
        // delete form never opens.
        String refused = delete(console, 0);
        assertTrue(refused.contains("[error] 资源不属于当前开发商，不支持删除。") && !refused.contains("[open]"), refused);
        // Back on the default developer, ownership passes and the extension check refuses instead.
        System.clearProperty("kd.isv.id");
        refused = delete(console, 0);
        assertTrue(refused.contains("[tip] 当前模型存在扩展模型，请先删除扩展模型后再进行操作。") && !refused.contains("[open]"), refused);

        // a second list page deletes the extension; the first one, not refreshed, still shows it
        System.setProperty("kd.isv.id", "isvb");
        // Opening the list again creates a second page, which becomes the active one.
        console.open(Console.DEFAULT_FORM, null);
        String form = delete(console, 1);
        assertTrue(form.contains("[open] bos_modellist_del") && form.contains("modelnumber=isvb_demo_ext"), form);
        String deleted = console.execute("click ok");
        assertTrue(deleted.contains("returns {\"modelId\":\"" + ext + "\",\"success\":true}") && deleted.contains("[success] 删除成功。"), deleted);
        assertEquals(0, designRows(ext));
        assertEquals(0, versions(ext));
        assertEquals(1, DataModelListBrowseTest.rows(console).size());
        console.execute("use " + firstPage);
        // The first page was not refreshed, so its row 1 still names the extension; deleting it
        // reports the model as already deleted.
        assertTrue(delete(console, 1).contains("[error] 模型已删除，请刷新后操作。"));

        // now the master can go
        System.clearProperty("kd.isv.id");
        // With its extension gone, the master passes the checks and can be deleted.
        delete(console, 0);
        console.execute("click ok");
        assertEquals(0, designRows(master) + versions(master));
        console.execute("use " + firstPage);
        assertEquals(0, DataModelListBrowseTest.rows(console).size());
    }
}
