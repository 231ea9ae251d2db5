/*
 * Imports hand-built .kpdm zips through the list console to check two things: a zip is imported
 * all or nothing, and an existing model of another developer cannot be replaced. kpdm writes the
 * smallest deploy XML for one model. zip packs one such entry for each number-and-developer pair.
 * importZip runs the import form's open, upload and click steps and returns the console output.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;

/**
 * A .kpdm import runs in one transaction: a zip whose second model fails leaves nothing of the first (rollback);
 * a zip of good models is kept (commit).
 */
class DataModelImportTransactionTest {

    /**
     * The id is kd_cosmic_dmdemo_ plus the number. isv goes into the Isv element unchanged, so
     * passing an empty string gives a model with an empty developer.
     */
    private static String kpdm(String number, String isv) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeployMetadata><DesignMetas><PDMEntityDesignMeta>"
            + "<Id>kd_cosmic_dmdemo_" + number + "</Id><Number>" + number + "</Number><BizAppId>1DMAPP000001</BizAppId>"
            + "<Isv>" + isv + "</Isv><Name>" + number + "</Name></PDMEntityDesignMeta></DesignMetas></DeployMetadata>\n";
    }

    /**
     * numberAndIsv must hold an even count, read in pairs as number then developer. Each entry is
     * named after the number with .kpdm added and written as UTF-8.
     */
    private static Path zip(Path dir, String name, String... numberAndIsv) throws IOException {
        Path zip = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < numberAndIsv.length; i += 2) {
                zos.putNextEntry(new ZipEntry(numberAndIsv[i] + ".kpdm"));
                zos.write(kpdm(numberAndIsv[i], numberAndIsv[i + 1]).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    private static String importZip(Console console, Path zip) {
        console.execute("op import");
        console.execute("upload " + zip);
        return console.execute("click import");
    }

    @Test
    void failedModelRollsBackTheWholeZipAndGoodOnesCommit(@TempDir Path dir) throws IOException {
        Console console = ConsoleTestSupport.console("importtx");
        console.open(Console.DEFAULT_FORM, null);

        // good carries a developer and bad an empty one, so the second model fails with the
        // empty-developer error 开发商标识为空.
        String shown = importZip(console, zip(dir, "both.zip", "good", "kingdee", "bad", ""));
        assertTrue(shown.contains("[error]") && shown.contains("开发商标识为空"), shown);
        // Closes the import form and refreshes the list. Because the whole zip was rolled back,
        // the list shows no rows, not even good.
        console.execute("close");
        console.execute("op refresh");
        assertEquals(0, DataModelListBrowseTest.rows(console).size(), DataModelListBrowseTest.rows(console).toString());

        shown = importZip(console, zip(dir, "one.zip", "good", "kingdee"));
        // A successful import returns to the list form, which now holds just the one model.
        assertEquals(Console.DEFAULT_FORM, console.getActiveView().getFormShowParameter().getFormId(), shown);
        assertEquals(1, DataModelListBrowseTest.rows(console).size());
        assertTrue(DataModelListBrowseTest.rows(console).get(0).contains("modelid=kd_cosmic_dmdemo_good"), shown);
    }

    @Test
    void anotherDevelopersModelIsNotOverwrittenByAFileClaimingTheCurrentDeveloper(@TempDir Path dir) throws IOException {
        Console console = ConsoleTestSupport.console("importowner");
        console.open(Console.DEFAULT_FORM, null);
        // The first import runs as developer isvb, so model shared belongs to isvb. finally clears
        // the property even if the import throws, so the second import does not run as isvb.
        System.setProperty("kd.isv.id", "isvb");
        try {
            importZip(console, zip(dir, "isvb.zip", "shared", "isvb"));
        } finally {
            System.clearProperty("kd.isv.id");
        }
        // The same number arrives from a file naming another developer and is refused, because the
        // stored model is not the current developer's.
        String shown = importZip(console, zip(dir, "kingdee.zip", "shared", "kingdee"));
        assertTrue(shown.contains("[error] 导入失败：[\"存在相同编码的模型，资源不属于当前开发商，不支持更新。\"]"), shown);
        console.execute("close");
        // The list row still shows isv=isvb, so the failed import changed nothing.
        assertTrue(DataModelListBrowseTest.rows(console).get(0).contains("isv=isvb"), DataModelListBrowseTest.rows(console).toString());
    }
}
