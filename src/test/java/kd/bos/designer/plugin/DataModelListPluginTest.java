/*
 * Opens the model list on a fresh console database and checks that the shown tree has a root node
 * and cloud 1DMCLOUD0001, then opens and closes the create form.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;

/**
 * The model list opens through the host as the console opens it.
 */
class DataModelListPluginTest {

    @Test
    void listOpensWithCloudTreeAndNewOpensCreateForm() {
        Console console = ConsoleTestSupport.console("modellist");
        console.open(Console.DEFAULT_FORM, null);
        String shown = console.execute("show");
        assertTrue(shown.contains("rootNode"), shown);
        assertTrue(shown.contains("1DMCLOUD0001"), shown);

        // The new operation puts bos_modellist_create in front; closing it makes the list the
        // active form again.
        console.execute("op new");
        assertEquals("bos_modellist_create", console.getActiveView().getFormShowParameter().getFormId());
        console.execute("close");
        assertEquals(Console.DEFAULT_FORM, console.getActiveView().getFormShowParameter().getFormId());
    }
}
