/*
 * Drives the model list through the console to test the branch compare of the current model
 * against a model file in git, and the commit flow. Helpers create and export a model named demo,
 * splice a t_demo table into the exported .kpdm text, and import it again as an uploaded zip. A
 * branch test also builds a JGit repository whose branches hold different versions of that file.
 * The repository path and the git-managed flag travel in system properties, which are cleared
 * after each test. Commit state is read straight from T_DM_PDMMODELVERSION over the JDBC URL in
 * kd.db.url.
 */
package kd.bos.designer.plugin.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.designer.ConsoleTestSupport;

/**
 * The model list's git items as a user drives them: the branch compare against a repository the test makes, and
 * commit.
 */
class DataModelGitTest {

    @TempDir
    Path dir;

    /**
     * Clears both properties so that one test's settings do not reach later tests in the same JVM.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("kd.git.repository");
        System.clearProperty("kd.env.gitmanaged");
    }

    @Test
    void branchCompareShowsTheDeltaSqlOfTheBranchAndZipsItOnOk() throws Exception {
        Console console = ConsoleTestSupport.console("gitbranch");
        String exported = createModel(console);
        // The current model gets t_demo with both fid and fname.
        String current = withTable(exported, true);
        importModel(console, current);
        Path repo = dir.resolve("repo");
        // nofile branches off while master holds only the readme. master then gets the current
        // model, and feature, branched from that, holds t_demo without fname.
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("master").call()) {
            commit(git, "readme.txt", "models");
            git.branchCreate().setName("nofile").call();
            commit(git, "pdm/dmdemo/demo.kpdm", current);
            git.checkout().setCreateBranch(true).setName("feature").call();
            commit(git, "pdm/dmdemo/demo.kpdm", withTable(exported, false));
        }
        // The branch compare finds its repository through this property.
        System.setProperty("kd.git.repository", repo.toString());
        console.execute("select 0");
        assertTrue(console.execute("op branchcompare").contains("combo branch: feature, master, nofile"));

        // With no branch chosen OK only shows a tip. The next cases in turn are a branch lacking
        // the file, one identical to the current model, and one that differs.
        assertTrue(console.execute("click btnok").contains("[tip] 请先选择分支。"));
        console.execute("set branch nofile");
        assertTrue(console.execute("click btnok").contains("[tip] 在Git仓库没有找到该文件"));
        console.execute("set branch master");
        assertTrue(console.execute("click btnok").contains("[tip] 当前模型与Git仓库模型无差异。"));

        console.execute("set branch feature");
        // feature lacks fname, so the delta that brings it to the current model adds that column,
        // and a submit form opens.
        assertTrue(console.execute("click btnok").contains("[open] bos_dm_submit"));
        String sql = "ALTER TABLE t_demo ADD fname VARCHAR(50);";
        assertTrue(console.execute("link entryentity 0").contains(sql));
        console.execute("close");
        // OK on the submit form prints a download URL whose zip holds a .sql file with the same
        // statement.
        String ok = console.execute("click btnok");
        assertTrue(read(url(ok, "download"), ".sql").contains(sql), ok);
    }

    @Test
    void commitMarksTheNewestVersionRowOfTheSelectedModel() throws Exception {
        // Set before the console is created, so the list runs as git-managed from the start.
        System.setProperty("kd.env.gitmanaged", "true");
        Console console = ConsoleTestSupport.console("gitcommit");
        importModel(console, createModel(console));
        console.execute("select 0");
        console.execute("op commit");
        console.execute("close {\"result\":\"failed\"}");
        // The model has two version rows, newest first, and a failed result leaves both flags at
        // 0.
        assertEquals(List.of("0", "0"), commitFlags());

        // Switches back to the model list before the next operation.
        console.execute("use bos_dm_modellist");
        console.execute("op commit");
        console.execute("close {\"result\":\"success\"}");
        // A success result sets FCOMMIT to 1 on the newest row only.
        assertEquals(List.of("1", "0"), commitFlags());

        console.execute("use bos_dm_modellist");
        console.execute("op log");
        String logged = console.execute("close {\"commitId\":\"abc\"}");
        // Closing the log form with a commit id returns to the list without opening another form.
        assertTrue(logged.contains("[close] bos_devp_gitlog") && !logged.contains("[open]"), logged);
    }

    /** Creates model demo from the list and exports it: the .kpdm text of the export. */
    private static String createModel(Console console) throws IOException {
        // Opens the default form, creates model demo under the business app, then selects it in
        // the list for export.
        console.open(Console.DEFAULT_FORM, null);
        for (String command : new String[] {"op new", "set bizapp 1DMAPP000001", "set number demo", "set name Demo",
                "click ok", "use bos_dm_modellist", "select 0"}) {
            console.execute(command);
        }
        // The export prints an openUrl, and read fetches that zip and returns the text of its
        // .kpdm entry.
        return read(url(console.execute("op export"), "openUrl"), ".kpdm");
    }

    private void importModel(Console console, String kpdm) throws IOException {
        // The model text is zipped as the single entry demo.kpdm, and that file is then uploaded
        // to the import form.
        Path zip = dir.resolve("demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("demo.kpdm"));
            out.write(kpdm.getBytes(StandardCharsets.UTF_8));
        }
        console.execute("op import");
        console.execute("upload " + zip);
        assertTrue(console.execute("click import").contains("导入成功"));
        console.execute("use bos_dm_modellist");
    }

    /** The exported model with table t_demo (fid, and fname when asked) in its package. */
    private static String withTable(String kpdm, boolean withName) {
        String columns = column("fid", DataType.BIGINT, 0) + (withName ? column("fname", DataType.VARCHAR, 50) : "");
        // The table is built as plain XML and escaped below, because the package sits in the .kpdm
        // as escaped text.
        String table = "<TableAps><TableAp><Id>tdemo</Id><Key>t_demo</Key><TableName>t_demo</TableName><Columns>"
                + columns + "</Columns><DMPrimaryKey><PrimaryKeyAp><Pk>pk_t_demo</Pk><PkColumnList><RefColumnAp>"
                + "<DMRefId>fid</DMRefId></RefColumnAp></PkColumnList></PrimaryKeyAp></DMPrimaryKey></TableAp></TableAps>";
        // The package's closing tag appears escaped, and the table is inserted right before it.
        // The assertion stops the test if the export lacks the tag, since replace would otherwise
        // change nothing and give no error.
        String end = "&lt;/DMPackageAp&gt;";
        assertTrue(kpdm.contains(end), kpdm);
        return kpdm.replace(end, table.replace("<", "&lt;").replace(">", "&gt;") + end);
    }

    private static String column(String name, DataType type, int length) {
        // ColumnType takes the DataType's getValue code, the same code the editor's type combo
        // shows.
        return "<ColumnAp><Id>" + name + "</Id><ColumnName>" + name + "</ColumnName><ColumnType>" + type.getValue()
                + "</ColumnType><ColumnLength>" + length + "</ColumnLength></ColumnAp>";
    }

    private static void commit(Git git, String file, String content) throws Exception {
        // Writes the file under the work tree, creating parent folders such as pdm/dmdemo, then
        // stages it and commits with its path as the message on whatever branch is checked out.
        Path path = git.getRepository().getWorkTree().toPath().resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        git.add().addFilepattern(file).call();
        git.commit().setMessage(file).call();
    }

    private static String url(String shown, String kind) {
        // Takes the first run of non-space characters after a "[kind] " marker in the console
        // output.
        Matcher matcher = Pattern.compile("\\[" + kind + "\\] (\\S+)").matcher(shown);
        assertTrue(matcher.find(), shown);
        return matcher.group(1);
    }

    /** The text of the zip's entry whose name ends with suffix. */
    private static String read(String zipUrl, String suffix) throws IOException {
        // The zip is read through URL.openStream, and its entries are scanned in order until one
        // name ends with the suffix.
        try (InputStream in = new URL(zipUrl).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(suffix)) {
                    // On a ZipInputStream, readAllBytes reads only the current entry.
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("no " + suffix + " in " + zipUrl);
    }

    /** FCOMMIT of the model's version rows, newest first. */
    private static List<String> commitFlags() throws Exception {
        List<String> flags = new ArrayList<>();
        // Connects with kd.db.url alone, without a separate user or password, and lists the demo
        // model's version rows newest first.
        try (Connection connection = DriverManager.getConnection(System.getProperty("kd.db.url"));
                ResultSet rs = connection.createStatement().executeQuery(
                        "SELECT FCOMMIT FROM T_DM_PDMMODELVERSION WHERE FMODELID = 'kd_constellation_dmdemo_demo' "
                                + "ORDER BY FOPERATETIME DESC")) {
            while (rs.next()) {
                // Flags are read as strings, so they compare against "0" and "1".
                flags.add(rs.getString(1));
            }
        }
        return flags;
    }
}
