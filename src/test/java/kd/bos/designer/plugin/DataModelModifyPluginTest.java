/*
 * Creates models demo and other on the list, then edits demo's header through the modify form. A
 * number taken by another model is refused. The form then saves the new name, industry and
 * description, and the test checks the list, the stored metadata and the version count. Finally,
 * as developer isvb, the modify form still opens, but OK is refused and no version is added.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Changing a model's header from the model list (compass job 4): modify -> bos_modellist_modify -> ok.
 */
class DataModelModifyPluginTest {

    @Test
    void modifyChangesTheHeaderAndKeepsTheModel() {
        Console console = ConsoleTestSupport.console("modify");
        console.open(Console.DEFAULT_FORM, null);
        for (String number : new String[] {"demo", "other"}) {
            // use makes the list the active form before each new operation.
            for (String command : new String[] {"use " + Console.DEFAULT_FORM, "op new", "set bizapp 1DMAPP000001",
                "set number " + number, "set name Demo", "click ok"}) {
                console.execute(command);
            }
        }
        console.execute("use " + Console.DEFAULT_FORM);
        console.execute("select 0");
        String form = console.execute("op modify");
        // The form opens on demo's row with bizapp disabled, so a model's app cannot be changed
        // here.
        assertTrue(form.contains("[open] bos_modellist_modify") && form.contains("disabled: bizapp")
                && form.contains("number=demo, name=Demo, bizapp=示例应用 #1DMAPP000001"), form);

        // the number of another model is refused, the model's own number is not
        console.execute("set number other");
        // OK with a taken number only gives a tip and keeps the form open, so the number can be
        // set back.
        assertTrue(console.execute("click ok").contains("[tip] 模型编码已存在。"));
        for (String command : new String[] {"set number demo", "set name Renamed", "set industry 1001", "set description Shop orders"}) {
            console.execute(command);
        }
        String saved = console.execute("click ok");
        // Saving closes the form and returns the unchanged model id and number as JSON.
        assertTrue(saved.contains("returns {\"modelId\":\"kd_constellation_dmdemo_demo\",\"number\":\"demo\"}"), saved);

        console.execute("use " + Console.DEFAULT_FORM);
        String row = DataModelListBrowseTest.rows(console).get(0);
        assertTrue(row.contains("number=demo, name=Renamed") && row.contains("description=Shop orders"), row);
        // Reads the stored metadata directly to see that industry 1001 was saved.
        assertEquals(1001L, ((PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader()
                .loadBaseMeta("kd_constellation_dmdemo_demo", DMMetaCategory.MDataModel)).getIndustry());
        // version rows: one at create, one after the change
        assertEquals(2, DataModelDeletePluginTest.versions("kd_constellation_dmdemo_demo"));

        // another developer: the model is shown as it is, and OK is refused without saving
        System.setProperty("kd.isv.id", "isvb");
        try {
            console.execute("select 0");
            String other = console.execute("op modify");
            assertTrue(other.contains("number=demo, name=Renamed"), other);
            console.execute("set name Taken over");
            // The refused OK writes nothing, so the version count stays at 2.
            assertTrue(console.execute("click ok").contains("[error] 资源不属于当前开发商，不支持修改。"));
            assertEquals(2, DataModelDeletePluginTest.versions("kd_constellation_dmdemo_demo"));
        } finally {
            System.clearProperty("kd.isv.id");
        }
    }
}
