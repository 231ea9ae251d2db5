package kd.bos.designer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.console.Console;
import kd.bos.datamodel.pdm.model.DataType;

/**
 * A model "shop" as a user brings it in: an exported .kpdm zip, imported from the model list. T_ORDER has FID
 * (BIGINT, not null, key PK_T_ORDER), FNAME (VARCHAR(50) default ' ') and index IDX_ORDER_NAME (FNAME); T_ITEM has
 * only FID and no key. The model id is the database name (locks are kept per model id in the JVM).
 */
public final class ShopModel {

    private ShopModel() {
    }

    /**
     * Builds one column element. The key is the lowercased column name, so FNAME gives fname.
     */
    private static String column(String id, String name, DataType type, int length, boolean notNull, String def) {
        return "<ColumnAp><Id>" + id + "</Id><Key>" + name.toLowerCase() + "</Key><Name>" + name + "</Name><ColumnName>"
                + name + "</ColumnName><ColumnType>" + type.getValue() + "</ColumnType><ColumnLength>" + length
                + "</ColumnLength><NotNull>" + notNull + "</NotNull><ColumnDef>" + def + "</ColumnDef></ColumnAp>";
    }

    /**
     * Points at a column by its element id. Used for index columns and primary key columns.
     */
    private static String ref(String id, String columnId) {
        return "<RefColumnAp><Id>" + id + "</Id><DMRefId>" + columnId + "</DMRefId></RefColumnAp>";
    }

    /** Imports the model from a zip written to dir; the model list stays active with the model in row 0. */
    public static Console imported(String database, Path dir) throws IOException {
        // The same header is used for the deploy wrapper and the inner model.
        String header = "<Id>" + database + "</Id><Number>shop</Number><Name>Shop</Name><Isv>kingdee</Isv><BizAppId>1DMAPP000001</BizAppId>";
        String model = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PDMEntityMetadata>" + header
                + "<PackageAps><DMPackageAp><Id>p1</Id><Key>package</Key><Name>包</Name><TableAps>"
                + "<TableAp><Id>t1</Id><Key>t_order</Key><Name>Order</Name><TableName>T_ORDER</TableName><ParentId>p1</ParentId>"
                + "<Columns>" + column("c1", "FID", DataType.BIGINT, 0, true, "0")
                + column("c2", "FNAME", DataType.VARCHAR, 50, false, "' '") + "</Columns>"
                + "<Indexs><IndexAp><Id>i1</Id><Key>idx_order_name</Key><IndexName>IDX_ORDER_NAME</IndexName>"
                + "<IndexColumnAps>" + ref("r1", "c2") + "</IndexColumnAps></IndexAp></Indexs>"
                + "<DMPrimaryKey><PrimaryKeyAp><Id>k1</Id><Pk>PK_T_ORDER</Pk><PkColumnList>" + ref("r2", "c1")
                + "</PkColumnList></PrimaryKeyAp></DMPrimaryKey></TableAp>"
                + "<TableAp><Id>t2</Id><Key>t_item</Key><Name>Item</Name><TableName>T_ITEM</TableName><ParentId>p1</ParentId>"
                + "<Columns>" + column("c3", "FID", DataType.BIGINT, 0, false, "") + "</Columns></TableAp>"
                + "</TableAps></DMPackageAp></PackageAps></PDMEntityMetadata>";
        // The model XML is escaped so it sits as text inside DataXml, not as child elements. & is
        // replaced first so the entities added after it are not escaped twice.
        String deploy = "<DeployMetadata><DesignMetas><PDMEntityDesignMeta>" + header + "<DataXml>"
                + model.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</DataXml></PDMEntityDesignMeta></DesignMetas></DeployMetadata>";
        Path zip = dir.resolve("shop.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry("shop.kpdm"));
            zipOut.write(deploy.getBytes(StandardCharsets.UTF_8));
        }
        Console console = ConsoleTestSupport.console(database);
        console.open(Console.DEFAULT_FORM, null);
        console.execute("op import");
        console.execute("upload " + zip);
        String shown = console.execute("click import");
        // Fails at once with the console output when the import reports no success, rather than at
        // a later, less telling assertion.
        if (!shown.contains("导入成功")) {
            throw new IllegalStateException(shown);
        }
        return console;
    }

    /** Imports the model and opens it in the designer (the active form). */
    public static Console inDesigner(String database, Path dir) throws IOException {
        Console console = imported(database, dir);
        // Opens row 0 of the model tree in the designer.
        console.execute("link treeentryentity 0");
        return console;
    }
}
