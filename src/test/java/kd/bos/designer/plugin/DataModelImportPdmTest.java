package kd.bos.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.console.Console;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.RelNode;
import kd.bos.datamodel.meta.element.pdm.RelationShipAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.designer.ConsoleTestSupport;

/**
 * Importing a PowerDesigner model (compass job 9): importpdm -> bos_dm_importpage, upload <number>.zip, next ->
 * bos_modellist_create_imp, which hands the create parameters back to the import page; then a relation end of
 * the imported model edited in its pop-up from the designer's property event (compass job 20).
 */
class DataModelImportPdmTest {
    /**
     * The number shoppdm comes from the zip name shoppdm.zip, not from the model code shop (see
     * the number=shoppdm check after next). With app dmdemo this gives the id
     * kd_constellation_dmdemo_shoppdm.
     */
    static final String MODEL = "kd_constellation_dmdemo_shoppdm";
    /**
     * Package main holds t_pdm_order (o10), with primary key o13 on fid and a unique index on
     * fnumber, and t_pdm_item (o20). Reference o30 has parent o10 and child o20 and joins o11
     * (order fid) to o22 (item forderid). The diagram has one symbol per table. The tests assert
     * on these o-ids, so renaming them breaks the checks.
     */
    private static final String PDM = """
        <Model xmlns:a="attribute" xmlns:c="collection" xmlns:o="object"><o:RootObject Id="o1"><c:Children>
        <o:Model Id="o2"><a:Code>shop</a:Code><c:Packages>
        <o:Package Id="o3"><a:Code>main</a:Code><c:Tables>
        <o:Table Id="o10"><a:Name>Order(订单)</a:Name><a:Code>t_pdm_order</a:Code><a:ModificationDate>1700000000</a:ModificationDate>
        <c:Columns>
        <o:Column Id="o11"><a:Name>ID</a:Name><a:Code>fid</a:Code><a:DataType>bigint</a:DataType><a:Column.Mandatory>1</a:Column.Mandatory></o:Column>
        <o:Column Id="o12"><a:Name>Number</a:Name><a:Code>fnumber</a:Code><a:DataType>varchar(50)</a:DataType><a:Length>50</a:Length></o:Column>
        </c:Columns>
        <c:Keys><o:Key Id="o13"><a:Code>pk_t_pdm_order</a:Code><a:ConstraintName>pk_t_pdm_order</a:ConstraintName>
        <c:Key.Columns><o:Column Ref="o11"/></c:Key.Columns></o:Key></c:Keys>
        <c:Indexes><o:Index Id="o14"><a:Code>idx_pdm_order_num</a:Code><a:Unique>1</a:Unique><c:IndexColumns>
        <o:IndexColumn Id="o15"><a:Code>c1</a:Code><c:Column><o:Column Ref="o12"/></c:Column></o:IndexColumn>
        </c:IndexColumns></o:Index></c:Indexes>
        <c:PrimaryKey><o:Key Ref="o13"/></c:PrimaryKey></o:Table>
        <o:Table Id="o20"><a:Name>Item</a:Name><a:Code>t_pdm_item</a:Code><a:ModificationDate>1700000000</a:ModificationDate>
        <c:Columns>
        <o:Column Id="o21"><a:Name>ID</a:Name><a:Code>fid</a:Code><a:DataType>bigint</a:DataType><a:Column.Mandatory>1</a:Column.Mandatory></o:Column>
        <o:Column Id="o22"><a:Name>Order</a:Name><a:Code>forderid</a:Code><a:DataType>bigint</a:DataType></o:Column>
        </c:Columns>
        <c:Keys><o:Key Id="o23"><a:Code>pk_t_pdm_item</a:Code><c:Key.Columns><o:Column Ref="o21"/></c:Key.Columns></o:Key></c:Keys>
        <c:PrimaryKey><o:Key Ref="o23"/></c:PrimaryKey></o:Table>
        </c:Tables>
        <c:References><o:Reference Id="o30"><a:Code>ref_item_order</a:Code><a:Cardinality>0..*</a:Cardinality>
        <c:ParentTable><o:Table Ref="o10"/></c:ParentTable><c:ChildTable><o:Table Ref="o20"/></c:ChildTable>
        <c:Joins><o:ReferenceJoin Id="o31"><c:Object1><o:Column Ref="o11"/></c:Object1><c:Object2><o:Column Ref="o22"/></c:Object2>
        </o:ReferenceJoin></c:Joins></o:Reference></c:References>
        <c:PhysicalDiagrams><o:PhysicalDiagram Id="o40"><a:Code>diagram_1</a:Code><c:Symbols>
        <o:TableSymbol Id="o41"><a:Rect>((-3000,2000), (3000,4000))</a:Rect><c:Object><o:Table Ref="o10"/></c:Object></o:TableSymbol>
        <o:TableSymbol Id="o42"><a:Rect>((6000,2000), (9000,4000))</a:Rect><c:Object><o:Table Ref="o20"/></c:Object></o:TableSymbol>
        <o:ReferenceSymbol Id="o43"><c:SourceSymbol><o:TableSymbol Ref="o42"/></c:SourceSymbol>
        <c:DestinationSymbol><o:TableSymbol Ref="o41"/></c:DestinationSymbol><c:Object><o:Reference Ref="o30"/></c:Object></o:ReferenceSymbol>
        </c:Symbols></o:PhysicalDiagram></c:PhysicalDiagrams>
        </o:Package></c:Packages></o:Model></c:Children></o:RootObject></Model>
        """;

    /** The list after shoppdm.zip (holding shop.pdm) was imported into app dmdemo as "PDM Shop". */
    static Console importShop(String database, Path dir) throws IOException {
        return importShop(database, dir, PDM);
    }

    /**
     * The zip is written and closed before the console opens. Closing the ZipOutputStream writes
     * the central directory, without which the uploaded file cannot be read as a zip.
     */
    static Console importShop(String database, Path dir, String pdm) throws IOException {
        Path zip = dir.resolve("shoppdm.zip");
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("shop.pdm"));
            out.write(pdm.getBytes(StandardCharsets.UTF_8));
        }
        Console console = ConsoleTestSupport.console(database);
        console.open(Console.DEFAULT_FORM, null);
        console.execute("op importpdm");
        console.execute("upload " + zip);
        String next = console.execute("click next");
        assertTrue(next.contains("[open] bos_modellist_create_imp") && next.contains("number=shoppdm,"), next);
        // The first ok is refused with a tip because no name is set yet; this checks the create
        // form's required-name rule before the fields are filled.
        assertTrue(console.execute("click ok").contains("[tip] 请输入模型名称。"));
        for (String command : new String[] {"set name PDM Shop", "set bizapp 1DMAPP000001", "set industry 1001"}) {
            console.execute(command);
        }
        String imported = console.execute("click ok");
        // industry 1001 was set on bos_modellist_create_imp, so seeing it in the result shows the
        // create parameters reached the import page.
        assertTrue(imported.contains("\"industry\":1001") && imported.contains("[success] 导入成功。"), imported);
        return console;
    }

    @Test
    void importPdmMakesTheModelFromTheFile(@TempDir Path dir) throws IOException {
        Console console = importShop("importpdm", dir);
        String row = DataModelListBrowseTest.rows(console).get(0);
        assertTrue(row.contains("modelid=" + MODEL + ", number=shoppdm, name=PDM Shop"), row);

        PDMEntityMetadata model = (PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader()
                .loadBaseMeta(MODEL, DMMetaCategory.MDataModel);
        DMPackageAp main = model.getPackageAps().get(0);
        // t_pdm_order is expected at index 1 of the table aps, though it comes first in the file.
        // A change in how imported tables are ordered breaks this.
        TableAp order = main.getTableAps().get(1);
        assertEquals("t_pdm_order", order.getTableName());
        assertEquals("pk_t_pdm_order", order.getPrimaryKey().getPk());
        // The PDM name "Order(订单)" is imported as the locale value "订单", the part inside the
        // brackets.
        assertTrue(order.getIndexs().get(0).isUnique() && order.getName().getLocaleValue().equals("订单"));
        // The relation's start is the parent table, kept by its PDM id o10.
        assertEquals("o10", main.getRelationshipAps().get(0).getRelStart().getTableId());
        // Two table symbols, one per TableSymbol in the diagram.
        assertEquals(2, model.getPdmDiagramMetadata().getPhysicalDiagramAps().get(0).getTableSymbolAps().size());
    }

    @Test
    void compositeReferenceKeepsItsColumnPairsAndAShortcutChildIsSkipped(@TempDir Path dir) throws IOException {
        // Adds a second join, o12 to o21, to reference o30. Adds a reference o35 whose child is a
        // shortcut o90 that is not a table in the file. Only o30 may be imported.
        importShop("pdmrefs", dir, PDM.replace("</o:ReferenceJoin></c:Joins>", "</o:ReferenceJoin><o:ReferenceJoin Id=\"o32\">"
                + "<c:Object1><o:Column Ref=\"o12\"/></c:Object1><c:Object2><o:Column Ref=\"o21\"/></c:Object2></o:ReferenceJoin></c:Joins>")
                .replace("</o:Reference></c:References>", "</o:Reference><o:Reference Id=\"o35\"><a:Code>ref_ext</a:Code>"
                + "<c:ParentTable><o:Table Ref=\"o10\"/></c:ParentTable><c:ChildTable><o:Shortcut Ref=\"o90\"/></c:ChildTable>"
                + "</o:Reference></c:References>"));
        PDMEntityMetadata model = (PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader()
                .loadBaseMeta(MODEL, DMMetaCategory.MDataModel);
        List<RelationShipAp> references = model.getPackageAps().get(0).getRelationshipAps();
        assertEquals(1, references.size());
        List<String> pairs = new ArrayList<>();
        for (RelNode node : List.of(references.get(0).getRelStart(), references.get(0).getRelEnd())) {
            // Each pair is written as table id dot column ref id, start node first, in join order.
            node.getColumnIds().forEach(column -> pairs.add(node.getTableId() + "." + column.getRefId()));
        }
        // The start holds the parent's columns o11 then o12 and the end holds the child's columns
        // o22 then o21. Position n of each end belongs to join n: o11 with o22, o12 with o21.
        assertEquals(List.of("o10.o11", "o10.o12", "o20.o22", "o20.o21"), pairs);
    }

    @Test
    void relationEndColumnIsEditedInItsPopUpAndShownByItsAlias(@TempDir Path dir) throws IOException {
        Console console = importShop("relnode", dir);
        // Opens the designer of the imported model, row 0 of the list.
        console.execute("link treeentryentity 0");
        // The alias shows the end's column by its code forderid (column o22), not by its PDM id.
        assertTrue(console.execute("alias o30 RelEnd bos_dm_relnode").contains("alias o30.RelEnd = forderid"));

        String editor = console.execute("prop o30 RelEnd bos_dm_relnode");
        assertTrue(editor.contains("[open] bos_dm_relnode") && editor.contains("table=t_pdm_item, column=forderid"), editor);
        // An empty column makes ok fail with a tip and leaves the end unchanged.
        console.execute("set column null");
        assertTrue(console.execute("click btnok").contains("[tip] 字段不能为空。"));
        console.execute("set column fid");
        String set = console.execute("click btnok");
        // Choosing fid stores the end as column o21 on table o20, the item table's fid, which the
        // alias then shows as fid.
        assertTrue(set.contains("\"metaType\":\"dmmeta\"") && set.contains("DMRefId=o21") && set.contains("RelTableId=o20"), set);
        assertTrue(console.execute("alias o30 RelEnd bos_dm_relnode").contains("alias o30.RelEnd = fid"));
    }
}
