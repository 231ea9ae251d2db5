/*
 * Drives the create form from the model list through the console. A new model opens the designer
 * on the template's package and diagram. The form refuses bad input one field at a time. A model
 * can be extended only by a developer other than its own, once per developer. The developer is
 * switched with the kd.isv.id system property, which is cleared after each test.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Creating a model from the template and extending another developer's model, from the model list.
 */
class DataModelCreatePluginTest {

    /**
     * System properties are JVM-wide, so a developer left set here would change later tests.
     */
    @AfterEach
    void resetDeveloper() {
        System.clearProperty("kd.isv.id");
    }

    /**
     * Opens a fresh list page each time and fills every required field with industry 1001; returns
     * the console output of clicking OK.
     */
    private static String create(Console console, String number) {
        console.open(Console.DEFAULT_FORM, null);
        console.execute("op new");
        console.execute("set bizapp 1DMAPP000001");
        console.execute("set number " + number);
        console.execute("set name Model " + number);
        console.execute("set industry 1001");
        return console.execute("click ok");
    }

    @Test
    void newModelOpensInTheDesignerOnTheTemplatesPackageAndDiagram() {
        Console console = ConsoleTestSupport.console("create_new");
        String shown = create(console, "jobtwo");
        assertTrue(shown.contains("[open] bos_modelasset_designer"), shown);
        // Captures the package id so the diagram can be checked to sit inside that same package.
        Matcher pkg = Pattern.compile("\n  package package  包  id (\\S+)\n").matcher(shown);
        assertTrue(pkg.find(), shown);
        assertTrue(shown.contains("\n  diagram physicaldiagram  模型图  id physicaldiagram  in " + pkg.group(1) + "\n"), shown);
        // the chosen industry is kept
        console.execute("close");
        console.execute("select 0");
        shown = console.execute("op modify");
        assertTrue(shown.contains("industry=制造业 #1001"), shown);
    }

    @Test
    void createFormRefusesABadNumberMissingFieldsAndANumberInUse() {
        Console console = ConsoleTestSupport.console("create_checks");
        // A model numbered taken is created first so that the duplicate-number check has something
        // to hit.
        create(console, "taken");
        console.execute("use bos_dm_modellist");
        console.execute("op new");
        // Each OK reports only the first failure, in this order: number missing, number format,
        // name, app, number in use. Bad-No fails on its capital letters and hyphen.
        assertTrue(console.execute("click ok").contains("[tip] 请输入模型编码。"));
        console.execute("set number Bad-No");
        assertTrue(console.execute("click ok").contains("[tip] 编码必须由小写字母、数字或下划线组成。"));
        console.execute("set number taken");
        assertTrue(console.execute("click ok").contains("[tip] 请输入模型名称。"));
        console.execute("set name Taken");
        assertTrue(console.execute("click ok").contains("[tip] 请选择关联应用。"));
        console.execute("set bizapp 1DMAPP000001");
        String shown = console.execute("click ok");
        assertTrue(shown.contains("[tip] 模型编码已存在。"), shown);
        // After the duplicate-number tip the create form is still the active one.
        assertTrue(shown.contains("== bos_modellist_create"), shown);
    }

    @Test
    void anotherDevelopersModelIsExtendedButNotOnesOwn() {
        Console console = ConsoleTestSupport.console("create_extend");
        create(console, "jobthree");
        console.execute("close");
        console.execute("select 0");
        // Under the default developer the model's developer matches the current one, so extending
        // is refused.
        assertTrue(console.execute("op extend").contains("[tip] 模型开发商与当前环境开发商一致，不允许扩展。"));

        System.setProperty("kd.isv.id", "acme");
        console.execute("op extend");
        String shown = console.execute("click ok");
        assertTrue(shown.contains("== bos_dm_modellist"), shown);
        // The extension number is the developer, the master number and _ext joined by underscores;
        // for acme that is acme_jobthree_ext.
        assertTrue(shown.contains("returns {\"number\":\"acme_jobthree_ext\",\"modelId\":\"acme_constellation_dmdemo_jobthree_ext\""), shown);
        // The back-reference \1 ties the extension row's pid to the master row's id, and masterid
        // names the master model.
        assertTrue(shown.matches("(?s).*\\[0] id=(\\d+), pid=0, modelid=kd_constellation_dmdemo_jobthree,.*"
                + "\n    \\[1] id=\\d+, pid=\\1, modelid=acme_constellation_dmdemo_jobthree_ext, .*isv=acme, .*"
                + "masterid=kd_constellation_dmdemo_jobthree,.*"), shown);
        console.execute("select 0");
        // A second extension by the same developer is refused.
        assertTrue(console.execute("op extend").contains("[tip] 该模型只能扩展1次。"));

        // Opening list row 1 puts the extension in the designer, with its own package and diagram.
        shown = console.execute("link treeentryentity 1 number");
        Matcher pkg = Pattern.compile("designer datamodeldesignerap: model acme_jobthree_ext\n  package package  包  id (\\S+)\n")
                .matcher(shown);
        assertTrue(pkg.find(), shown);
        assertTrue(shown.contains("diagram physicaldiagram  模型图  id physicaldiagram  in " + pkg.group(1)), shown);

        // each further developer's extension number counts all the extensions before it
        console.execute("close");
        for (String isv : new String[] {"beta", "gamma"}) {
            System.setProperty("kd.isv.id", isv);
            console.execute("select 0");
            shown = console.execute("op extend");
            console.execute("click ok");
        }
        // shown holds gamma's extend form before OK; with acme's and beta's extensions before it,
        // gamma's number ends in ext2.
        assertTrue(shown.contains("number=gamma_jobthree_ext2,"), shown);
    }
}
