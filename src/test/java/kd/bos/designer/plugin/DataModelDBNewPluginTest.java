/*
 * Checks online creation of a model from database tables. A helper creates two tables with a key
 * and an index, picks both in the table picker and confirms the model. The test then checks the
 * list row and reads the saved metadata back to check packages, tables, columns, key and index. It
 * also covers the tip for an empty selection, the picker keeping an unchanged selection, and the
 * refusal of the feature for another developer.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Creating a model online from tables of the app's database (compass job 5): model list dbnew ->
 * bos_modellist_dbnew -> bos_dm_tablesselect -> DBToDataModelConverter.
 */
class DataModelDBNewPluginTest {
    /**
     * The model id expected for number shop.
     */
    static final String SHOP = "kd_constellation_dmdemo_shop";

    @AfterEach
    void resetDeveloper() {
        System.clearProperty("kd.isv.id");
    }

    /** The list on a database with two shop tables and the model "shop" made from them online. */
    static Console shop(String database) {
        Console console = ConsoleTestSupport.console(database);
        console.open(Console.DEFAULT_FORM, null);
        // Quoted identifiers keep their lower case in H2, so the picker lists names such as
        // t_shop_order.
        DB.execute(DBRoute.meta, "CREATE TABLE \"t_shop_order\" (\"fid\" BIGINT NOT NULL, \"fnumber\" VARCHAR(50) NOT NULL,"
                + " \"famount\" DECIMAL(19,2), CONSTRAINT \"pk_shop_order\" PRIMARY KEY (\"fid\"))", new Object[0]);
        DB.execute(DBRoute.meta, "CREATE INDEX \"idx_shop_order_num\" ON \"t_shop_order\" (\"fnumber\")", new Object[0]);
        DB.execute(DBRoute.meta, "CREATE TABLE \"t_shop_item\" (\"fid\" BIGINT NOT NULL PRIMARY KEY, \"forderid\" BIGINT)", new Object[0]);
        for (String command : new String[] {"op dbnew", "set bizapp 1DMAPP000001", "set number shop", "set name Shop",
            "click selecttables"}) {
            console.execute(command);
        }
        // The picker's row order is not assumed; each row index is looked up by table name.
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : console.getActiveView().getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("tablename"));
        }
        // Selects both tables in one command, t_shop_item's row first.
        console.execute("select entryentity " + rows.indexOf("t_shop_item") + " " + rows.indexOf("t_shop_order"));
        console.execute("click btnok");
        String created = console.execute("click ok");
        // Confirming the create form closes it and returns the new model's id and number.
        assertTrue(created.contains("[close] bos_modellist_dbnew returns {\"modelId\":\"" + SHOP + "\",\"number\":\"shop\"}"), created);
        return console;
    }

    @Test
    void dbNewBuildsTheModelFromThePickedTables() {
        Console console = shop("dbnew");
        String list = console.execute("show");
        assertTrue(list.contains("modelid=" + SHOP + ", number=shop, name=Shop"), list);

        PDMEntityMetadata model = (PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader()
                .loadBaseMeta(SHOP, DMMetaCategory.MDataModel);
        List<TableAp> tables = model.getPackageAps().get(0).getTableAps();
        assertEquals(1, model.getPackageAps().size());
        assertEquals(2, tables.size());
        // The test expects t_shop_order at index 1, with columns fid, fnumber and famount.
        TableAp order = tables.get(1);
        assertEquals(3, order.getColumns().size());
        assertEquals("pk_shop_order", order.getPrimaryKey().getPk());
        assertEquals("idx_shop_order_num", order.getIndexs().get(0).getIndexName());

        // no tables picked, and a developer other than Kingdee
        for (String command : new String[] {"op dbnew", "set bizapp 1DMAPP000001", "set number shop2", "set name Shop 2"}) {
            console.execute(command);
        }
        // Without a selection the tables field is blank, so OK stops at the tip before anything is
        // built.
        assertTrue(console.execute("click ok").contains("[tip] 请选择表。"));
        // the picked tables stay picked when the dialog is opened again and confirmed untouched
        console.execute("click selecttables");
        console.execute("select entryentity 0");
        console.execute("click btnok");
        // The value after one pick; reopening the picker and confirming without change must give
        // back the same value, which relies on the cached selection being passed back in.
        Object picked = console.getActiveView().getModel().getValue("tables");
        console.execute("click selecttables");
        console.execute("click btnok");
        assertEquals(picked, console.getActiveView().getModel().getValue("tables"));
        console.execute("close");
        // Under another developer the dbnew operation shows a tip and opens no form.
        System.setProperty("kd.isv.id", "isvb");
        String tip = console.execute("op dbnew");
        assertTrue(tip.contains("[tip] 暂不支持该功能。") && !tip.contains("[open]"), tip);
    }
}
