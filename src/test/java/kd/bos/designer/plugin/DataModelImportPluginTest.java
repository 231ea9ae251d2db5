/*
 * Checks export and import of models through the model list console. A model is created on one
 * console database and exported through a URL, which the test downloads into a temporary zip. That
 * zip is uploaded and imported on a second console database, which then opens the model in the
 * designer. Further tests check that export leaves no file named after the model under the user's
 * KINGDEEDOWNLOAD directory, and that a zip holding a non-kpdm entry is refused. Each console uses
 * its own database name, so source and target share no rows.
 */
package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Exporting a model as a zip from the model list and importing that zip into another environment.
 */
class DataModelImportPluginTest {

    /**
     * A fresh directory for each test, holding the downloaded or hand-built zip files.
     */
    @TempDir
    Path dir;

    @Test
    void exportedZipHoldsTheKpdmAndImportsIntoAnotherEnvironment() throws IOException {
        Console source = ConsoleTestSupport.console("export_source");
        source.open(Console.DEFAULT_FORM, null);
        // Creates model jobseven in app 1DMAPP000001 on the source database, closes the create
        // form and selects the new row, which export then acts on.
        for (String command : new String[] {"op new", "set bizapp 1DMAPP000001", "set number jobseven", "set name Seven",
            "click ok", "close", "select 0"}) {
            source.execute(command);
        }
        String shown = source.execute("op export");
        // Export answers with an [openUrl] line; the first run of non-space characters after it is
        // the download URL.
        Matcher url = Pattern.compile("\\[openUrl] (\\S+)").matcher(shown);
        assertTrue(url.find(), shown);
        Path zip = dir.resolve("jobseven.zip");
        List<String> entries = new ArrayList<>();
        try (InputStream in = new URL(url.group(1)).openStream()) {
            // Files.copy fails if the target already exists, so the zip name must be new within
            // this test's directory.
            Files.copy(in, zip);
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Collects every entry name in the zip without reading the entry data.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The zip must hold exactly one entry: the kpdm under the datamodel/1.0/main path of app
        // dmdemo.
        assertEquals(List.of("datamodel/1.0/main/dmdemo/metadata/jobseven.kpdm"), entries);

        Console target = ConsoleTestSupport.console("import_target");
        target.open(Console.DEFAULT_FORM, null);
        target.execute("op import");
        target.execute("upload " + zip);
        shown = target.execute("click import");
        assertTrue(shown.contains("[success] 导入成功。"), shown);
        // The success summary lists the imported model's id, number and name as the list prints
        // them.
        assertTrue(shown.contains("modelid=kd_constellation_dmdemo_jobseven, number=jobseven, name=Seven"), shown);
        // Opens the first imported row in the designer and checks that it shows the package node
        // and the physical diagram.
        shown = target.execute("link treeentryentity 0");
        assertTrue(shown.contains("designer datamodeldesignerap: model jobseven"), shown);
        assertTrue(shown.contains("\n  package package  包  id "), shown);
        assertTrue(shown.contains("diagram physicaldiagram  模型图"), shown);
    }

    @Test
    void exportLeavesNoWorkFilesBehind() throws IOException {
        // A time-stamped number, so that files left by earlier runs cannot match the check below.
        String number = "jobleft" + System.currentTimeMillis();
        Console console = ConsoleTestSupport.console("export_cleanup");
        console.open(Console.DEFAULT_FORM, null);
        for (String command : new String[] {"op new", "set bizapp 1DMAPP000001", "set number " + number, "set name Left",
            "click ok", "close", "select 0"}) {
            console.execute(command);
        }
        assertTrue(console.execute("op export").contains("[openUrl] "));
        Path work = Path.of(System.getProperty("user.home"), "KINGDEEDOWNLOAD");
        // A missing work directory counts as empty. walk also covers nested files, and the try
        // closes the stream.
        try (Stream<Path> files = Files.exists(work) ? Files.walk(work) : Stream.empty()) {
            assertTrue(files.noneMatch(file -> file.toString().contains(number)));
        }
    }

    @Test
    void zipWithAnotherFileIsRefused() throws IOException {
        Path zip = dir.resolve("notes.zip");
        // Builds a zip whose only entry is notes.txt, with no kpdm in it.
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("notes".getBytes());
        }
        Console console = ConsoleTestSupport.console("import_refused");
        console.open(Console.DEFAULT_FORM, null);
        console.execute("op import");
        console.execute("upload " + zip);
        String shown = console.execute("click import");
        // The import is refused with the message that only kpdm files are supported, and the
        // output still shows the bos_dm_import form.
        assertTrue(shown.contains("[error] 导入失败：[\"只支持kpdm文件。\"]"), shown);
        assertTrue(shown.contains("== bos_dm_import"), shown);
    }
}
