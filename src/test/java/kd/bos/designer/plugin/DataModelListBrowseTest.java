/*
 * Checks the model list's tree and filters on a database seeded by twoModels. Other tests in the
 * package reuse twoModels, rows and the MASTER and EXT ids. twoModels sets the developer and user
 * system properties before each group of console commands, so the models record who made them.
 * resetDeveloper clears both properties after every test. rows turns the list's treeentryentity
 * entries into the console's text form, in which the assertions look for fields such as modelid,
 * pid and isv.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.ConsoleTestSupport;
import kd.bos.entity.datamodel.FormDataModel;

/**
 * Browsing the model list (compass job 1) on two models made through the console: "demo" by Kingdee's user 1,
 * and its extension by developer isvb's user 2.
 */
class DataModelListBrowseTest {
    /**
     * Expected id of the demo model made as developer kingdee; EXT is the id of the extension made
     * as isvb.
     */
    static final String MASTER = "kd_constellation_dmdemo_demo";
    static final String EXT = "isvb_constellation_dmdemo_demo_ext";

    @AfterEach
    void resetDeveloper() {
        System.clearProperty("kd.isv.id");
        System.clearProperty("kd.user.id");
    }

    /** The list opened on a database holding demo and isvb's extension of it; isvb cancelled one extend first. */
    static Console twoModels(String database) {
        System.setProperty("kd.isv.id", "kingdee");
        System.setProperty("kd.user.id", "1");
        Console console = ConsoleTestSupport.console(database);
        console.open(Console.DEFAULT_FORM, null);
        // The first model is created as developer kingdee and user 1, with industry 1001. use then
        // brings the list back to the front.
        for (String command : new String[] {"op new", "set bizapp 1DMAPP000001", "set number demo", "set name Demo",
            "set industry 1001", "click ok", "use " + Console.DEFAULT_FORM}) {
            console.execute(command);
        }
        System.setProperty("kd.isv.id", "isvb");
        System.setProperty("kd.user.id", "2");
        // As isvb and user 2, the first extend is cancelled. use then returns to the list before
        // the second extend, which is completed, again with industry 1001.
        for (String command : new String[] {"select 0", "op extend", "click cancel", "use " + Console.DEFAULT_FORM, "select 0", "op extend",
            "set industry 1001", "click ok", "use " + Console.DEFAULT_FORM}) {
            console.execute(command);
        }
        return console;
    }

    /** Each row of the list as the console prints it. */
    static List<String> rows(Console console) {
        List<String> rows = new ArrayList<>();
        // Reads the active view's model, so the list must be the active form when this is called.
        for (DynamicObject row : console.getActiveView().getModel().getEntryEntity("treeentryentity")) {
            rows.add(FormDataModel.format(row, null));
        }
        return rows;
    }

    @Test
    void listShowsExtensionUnderItsMasterAndFiltersByCloudAndText() {
        Console console = twoModels("browse");
        List<String> rows = rows(console);
        assertEquals(2, rows.size(), rows.toString());
        String master = rows.get(0);
        String ext = rows.get(1);
        // Roots carry pid=0. The trailing comma stops pid=0 from also matching a longer id that
        // starts with 0.
        assertTrue(master.contains("modelid=" + MASTER) && master.contains("pid=0,"), master);
        assertTrue(master.contains("bizapp=示例应用 #1DMAPP000001") && master.contains("creater=管理员 #1"), master);
        // The extension's pid is the master's row id, not its model id, so the id is read from the
        // first entry.
        long masterRowId = console.getActiveView().getModel().getEntryEntity("treeentryentity").get(0).getLong("id");
        assertTrue(ext.contains("pid=" + masterRowId + ",") && ext.contains("modelid=" + EXT), ext);
        assertTrue(ext.contains("isv=isvb") && ext.contains("creater=张三 #2") && ext.contains("modifier=张三 #2"), ext);

        // tree node: bizAppId in the cloud's apps
        console.execute("node 1BOSCLOUD001");
        // Cloud 1BOSCLOUD001 does not hold app 1DMAPP000001, so no rows show. Cloud 1DMCLOUD0001
        // holds it, so both rows show.
        assertEquals(0, rows(console).size());
        console.execute("node 1DMCLOUD0001");
        assertEquals(2, rows(console).size());

        // search: number, name or id like %text%; an extension whose master is filtered out stands as a root
        console.execute("search search ext");
        rows = rows(console);
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(rows.get(0).contains("modelid=" + EXT) && rows.get(0).contains("pid=0,"), rows.get(0));
        // kd_constellation is part of the master's id only, so this id search finds just the
        // master.
        console.execute("search search kd_constellation");
        rows = rows(console);
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(rows.get(0).contains("modelid=" + MASTER), rows.get(0));
        console.execute("search search nothing");
        assertEquals(0, rows(console).size());

        // refresh drops the search text and shows both rows again.
        console.execute("op refresh");
        assertEquals(2, rows(console).size());

        // A name search on the cloud tree returns the tree text. It must contain the matching
        // cloud, leave out the other, and carry no failure marker.
        String tree = console.execute("search searchcloud 示例");
        assertTrue(tree.contains("1DMCLOUD0001") && !tree.contains("1BOSCLOUD001"), tree);
        assertFalse(tree.contains("[failed]"), tree);
    }
}
