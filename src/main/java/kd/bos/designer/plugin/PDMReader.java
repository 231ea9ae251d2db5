/*
 * Converts a parsed dom4j PDM XML document into a PDMEntityMetadata model of packages, tables with
 * their columns, keys and indexes, relationships between tables, and physical diagrams with table
 * and reference symbols. convertToDesignMeta walks down to the o:Model node and, package by
 * package, builds the tables, then the references, then the diagrams. Most elements that become
 * model objects pass through fillBaseProp, which sets their id, name, key and seq and registers
 * them in itemMap under their XML Id. Later elements point back through a Ref attribute that the
 * builders resolve through itemMap, so parse order matters: columns before keys and indexes,
 * tables before references, and table symbols before reference symbols. itemMap, the set of used
 * keys and dataModel live on the instance, so a second call on the same reader adds to the same
 * model and sees the keys from the first call.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.DataModelBaseElement;
import kd.bos.datamodel.meta.element.diagram.RelationShipSymbolAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.LineDirection;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.Position;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.ReferenceSymbolAp;
import kd.bos.datamodel.meta.element.pdm.RelNode;
import kd.bos.datamodel.meta.element.pdm.RelationShipAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.meta.element.pdm.TableSymbolAp;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.isv.ISVService;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * pdm数据模型文件 解析类
 */
class PDMReader {

    /**
     * XML文档相关定义
     */
    private static final Namespace oNamespace = new Namespace("o", "object");
    /**
     * QName lookups match on namespace URI, so the document must bind its o, c and a prefixes to
     * exactly these URIs (object, collection, attribute) or no lookup finds a node.
     */
    private static final Namespace cNamespace = new Namespace("c", "collection");
    private static final Namespace aNamespace = new Namespace("a", "attribute");

    // 元数据项目,放在相应的节点名下
    private static final String REF = "Ref";
    private static final String INDEX = "Index";
    private static final String KEY = "Key";

    private static final String UNIQUE = "Unique";
    private static final String INDEX_COLUMNS = "IndexColumns";
    private static final String INDEX_COLUMN = "IndexColumn";

    private static final String COLUMN = "Column";
    /**
     * Dotted names such as this one and Column.Mandatory are matched as whole local element names,
     * not as paths.
     */
    private static final String KEY_COLUMNS = "Key.Columns";
    private static final String DEFAULT_VALUE = "DefaultValue";
    private static final String DATA_TYPE = "DataType";
    private static final String LENGTH = "Length";
    private static final String COLUMN_MANDATORY = "Column.Mandatory";
    private static final String COMMENT = "Comment";

    // 基本属性
    private static final String ID = "Id";
    private static final String NAME = "Name";
    private static final String CODE = "Code";
    private static final String CREATION_DATE = "CreationDate";
    private static final String CREATOR = "Creator";
    private static final String MODIFICATION_DATE = "ModificationDate";
    private static final String MODIFIER = "Modifier";

    private static final String CLUSTER_OBJECT = "ClusterObject";
    private static final String PRIMARY_KEY = "PrimaryKey";
    private static final String INDEXES = "Indexes";
    private static final String KEYS = "Keys";
    private static final String COLUMNS = "Columns";

    private static final String JOINS = "Joins";
    private static final String REFERENCE_JOIN = "ReferenceJoin";
    private static final String CHILD_TABLE = "ChildTable";
    private static final String TABLE = "Table";
    private static final String SHORT_CUT = "Shortcut";
    private static final String PARENT_TABLE = "ParentTable";
    private static final String CARDINALITY = "Cardinality";

    // 关联关系在pdm元数据中的节点
    private static final String REFERENCE = "Reference";
    private static final String REFERENCES = "References";

    // 数据模型记号在元数据文件中的节点
    private static final String PHYSICALDIAGRAMS = "PhysicalDiagrams";
    private static final String PHYSICALDIAGRAM = "PhysicalDiagram";
    private static final String SYMBOLS = "Symbols";
    private static final String TABLESYMBOL = "TableSymbol";
    private static final String OBJECT = "Object";
    private static final String REFERENCESYMBOL = "ReferenceSymbol";
    private static final String SOURCESYMBOL = "SourceSymbol";
    private static final String DESTINATIONSYMBOL = "DestinationSymbol";
    private static final String TABLES = "Tables";
    private static final String PACKAGE = "Package";
    private static final String PACKAGES = "Packages";

    // 默认产品目录
    private static final String KD_COMIS_BASE = "kd_comis_base";

    private static final String PRECISION = "Precision";

    /**
     * Rect text is scanned for signed integers; getCoordinate scales them to grid units, and
     * setPosition uses the first and fourth value.
     */
    private static final String RECT = "Rect";
    private static final String LISTOFPOINTS = "ListOfPoints";
    /**
     * When a key has no ConstraintName, initDMKey builds the name from PK_ and the upper-cased
     * table name instead.
     */
    private static final String CONSTRAINTNAME = "ConstraintName";

    /**
     * 用于存储pdm文档装换后的数据
     */
    private final PDMEntityMetadata dataModel = new PDMEntityMetadata();

    /**
     * XML文档元素
     */
    private final Map<String, Object> itemMap = new HashMap<>(8);
    /**
     * XML文档对象
     */
    private final Document document;

    // 表名重复记录
    private final Set<String> itemKey = new HashSet<>(8);

    // 用表名相等时,实体名称后面拼上去的后缀
    private int itemIndex = 0;

    /**
     * Required: convertToDesignMeta throws before building anything while this is empty. The value
     * is copied to the model and to its diagram metadata.
     */
    private String bizAppId;

    /**
     * Becomes the id of the model and of its diagram metadata, and the parent id of every package
     * and model-level diagram; nothing checks it for null.
     */
    private String modelId;

    /**
     * Model number; when blank, convertToDesignMeta uses the trimmed text of the model's a:Code
     * element instead.
     */
    private String key;

    /**
     * Copied as-is to the model name and to the diagram metadata name.
     */
    private LocaleString modelName;

    private String product;

    private LocaleString description;

    /**
     * Defaults to 0 unless set; copied to the model and to the diagram metadata.
     */
    private long industry;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getIndustry() {
        return industry;
    }

    public void setIndustry(long industry) {
        this.industry = industry;
    }

    /**
     * Leaves modelId, key, modelName, product and description null; bizAppId must still be set
     * through its setter before converting.
     */
    public PDMReader(Document document) {
        this.document = document;
    }

    /**
     * bizAppId is not among these arguments and must still be set through setBizAppId before
     * convertToDesignMeta.
     */
    public PDMReader(Document document, String modelId, String key, LocaleString modelName, String product, LocaleString description) {
        this.document = document;
        this.key = key;
        this.modelId = modelId;
        this.modelName = modelName;
        this.product = product;
        this.description = description;
    }

    /**
     * 解析Document定义的模型数据
     *
     * @return 数据模型定义集合
     */
    public PDMEntityMetadata convertToDesignMeta() throws Exception {
        // The business app id is the only input checked up front; an empty one fails the call
        // before dataModel is touched.
        if (StringUtils.isEmpty(getBizAppId())) {
            throw new Exception("bizAppid must not be empty");
        }
        // All model changes happen between beginInit here and endInit at the end; any exception
        // thrown by a builder leaves this method before endInit runs.
        dataModel.beginInit();
        dataModel.setBizappId(getBizAppId());
        dataModel.setModelType("PhysicalDataModel");

        // Precondition: the document holds o:RootObject/c:Children/o:Model, and each step below
        // reads from the node found by the previous one.
        Element rootElement = document.getRootElement();
        // RootObject
        Element rootObject = rootElement.element(new QName("RootObject", oNamespace));
        // Children
        Element children = rootObject.element(new QName("Children", cNamespace));
        // Model
        Element model = children.element(new QName("Model", oNamespace));
        Element code = model.element(new QName("Code", aNamespace));

        String key = getKey();
        // A blank key, such as null or spaces, falls back to the model's trimmed a:Code text,
        // which is itself null when that element is absent.
        if (StringUtils.isBlank(key)) {//user not input number,so take code
            key = getTextFromEle(code);
        }
        // The ISV id comes from the current ISV service info. It is set on the model here and on
        // the diagram metadata at the end.
        String isv = ISVService.getISVInfo().getId();
        dataModel.setId(modelId);
        // The diagram metadata, when present, shares the model's id.
        if (dataModel.getPdmDiagramMetadata() != null) {
            dataModel.getPdmDiagramMetadata().setId(modelId);
        }
        dataModel.setIsv(isv);
        dataModel.setNumber(key);
        dataModel.setName(modelName);
        dataModel.setProduct(product);
        // Creator is the current request user, and the created date is the time of conversion.
        dataModel.setCreator(RequestContext.get().getCurrUserId());
        dataModel.setCreatedDate(new Date());
        dataModel.setDescription(description);
        dataModel.setIndustry(getIndustry());
        // Packages
        Element packagesEle = model.element(new QName(PACKAGES, cNamespace));
        // Tables are read only inside o:Package elements. Root-level diagrams are still read
        // below, but their table symbols resolve only tables registered by packages.
        if (packagesEle != null) {
            //Package
            List<Element> packageEles = packagesEle.elements(new QName(PACKAGE, oNamespace));
            List<DMPackageAp> packageAps = new ArrayList<>(6);
            int i = 0;
            for (Element packageEle : packageEles) {
                DMPackageAp packageAp = new DMPackageAp();
                packageAp.setParentId(modelId);
                // i is the package's document position and becomes its seq until the sort below
                // overwrites it.
                this.fillBaseProp(packageEle, packageAp, i);
                Element tablesEle = packageEle.element(new QName(TABLES, cNamespace));
                if (tablesEle != null) {
                    int tableIdx = 0;
                    List<TableAp> tableAps = new ArrayList<>(6);
                    // Tables are built before this package's references and diagrams because those
                    // resolve table and column ids through itemMap.
                    for (Element tableEle : tablesEle.elements(new QName(TABLE, oNamespace))) {
                        TableAp tableAp = this.getTableAp(tableEle, tableIdx);
                        tableAp.setParentId(packageAp.getId());
                        tableAps.add(tableAp);
                        tableIdx++;
                    }
                    // Sorted by physical table name with null names first, then seq is renumbered
                    // 0..n-1 so it follows name order, not document order; for example T_B, null,
                    // T_A end up as null(0), T_A(1), T_B(2).
                    tableAps.sort((o1, o2) -> {
                        if (o1.getTableName() == null && o2.getTableName() == null) {
                            return 0;
                        } else if (o1.getTableName() == null) {
                            return -1;
                        } else if (o2.getTableName() == null) {
                            return 1;
                        } else {
                            return o1.getTableName().compareTo(o2.getTableName());
                        }
                    });
                    for (int seq = 0; seq < tableAps.size(); seq++) {
                        tableAps.get(seq).setSeq(seq);
                    }
                    packageAp.getTableAps().addAll(tableAps);
                }

                // 处理关联关系
                Element cReferences = packageEle.element(new QName(REFERENCES, cNamespace));
                if (cReferences != null) {
                    int refIdx = 0;
                    for (Element oReference : cReferences.elements(new QName(REFERENCE, oNamespace))) {
                        RelationShipAp relationshipAp = getRelationshipAp(oReference, refIdx);
                        // getRelationshipAp returns null when either side is not a plain o:Table
                        // or when the parent carries a shortcut. Such references are skipped, but
                        // refIdx still advances, so seq keeps the document position.
                        if (relationshipAp != null) {
                            relationshipAp.setParentId(packageAp.getId());
                            packageAp.getRelationshipAps().add(relationshipAp);
                        }
                        refIdx++;
                    }
                }
                //处理存在several PhysicalDiagrams
                Element physicalDiagrams = packageEle.element(new QName(PHYSICALDIAGRAMS, cNamespace));
                if (physicalDiagrams != null) {
                    int diaIdx = 0;
                    for (Element physicalDiagram : physicalDiagrams.elements(new QName(PHYSICALDIAGRAM, oNamespace))) {
                        PhysicalDiagram diagram = getPhysicalDiagram(physicalDiagram, diaIdx);
                        diagram.setParentId(packageAp.getId());
                        dataModel.getPdmDiagramMetadata().getPhysicalDiagramAps().add(diagram);
                        diaIdx++;
                    }
                }
                packageAps.add(packageAp);
                i++;
            }

            // Packages are ordered by key the same way tables are, with nulls first, and then
            // renumbered.
            packageAps.sort((o1, o2) -> {
                if (o1.getKey() == null && o2.getKey() == null) {
                    return 0;
                } else if (o1.getKey() == null) {
                    return -1;
                } else if (o2.getKey() == null) {
                    return 1;
                } else {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            for (int seq = 0; seq < packageAps.size(); seq++) {
                packageAps.get(seq).setSeq(seq);
            }
            dataModel.getPackageAps().addAll(packageAps);
        }
        // Model-level diagrams run after all packages, so their symbols can point at tables from
        // any package; their parent is the model id.
        Element cPhysical = model.element(new QName(PHYSICALDIAGRAMS, cNamespace));
        // 处理模型根目录下的物理图
        if (cPhysical != null) {
            List<Element> oPhysicalGrams = cPhysical.elements(new QName(PHYSICALDIAGRAM, oNamespace));
            int phyGramIdx = 0;
            for (Element oPhysicalGram : oPhysicalGrams) {
                PhysicalDiagram diagram = this.getPhysicalDiagram(oPhysicalGram, phyGramIdx);
                diagram.setParentId(dataModel.getId());
                dataModel.getPdmDiagramMetadata().getPhysicalDiagramAps().add(diagram);
                phyGramIdx++;
            }
        }
        // The diagram metadata mirrors the model's header fields so both carry the same number,
        // name, product, ISV, creator, date, description and industry.
        dataModel.getPdmDiagramMetadata().setBizappId(dataModel.getBizappId());
        dataModel.getPdmDiagramMetadata().setNumber(dataModel.getNumber());
        dataModel.getPdmDiagramMetadata().setName(dataModel.getName());
        dataModel.getPdmDiagramMetadata().setProduct(dataModel.getProduct());
        dataModel.getPdmDiagramMetadata().setIsv(dataModel.getIsv());
        dataModel.getPdmDiagramMetadata().setCreatedDate(dataModel.getCreatedDate());
        dataModel.getPdmDiagramMetadata().setCreator(dataModel.getCreator());
        dataModel.getPdmDiagramMetadata().setDescription(dataModel.getDescription());
        dataModel.getPdmDiagramMetadata().setIndustry(dataModel.getIndustry());
        dataModel.endInit();
        return dataModel;
    }

    /**
     * 填充数据结构
     */
    private PhysicalDiagram getPhysicalDiagram(Element oPhysicalDiagram, int index) {
        // Table symbols are handled before reference symbols because reference symbols find their
        // ends through the TableSymbolAp objects that the first pass registers in itemMap.
        PhysicalDiagram physicalDiagram = new PhysicalDiagram();
        this.fillBaseProp(oPhysicalDiagram, physicalDiagram, index);
        Element cSymbols = oPhysicalDiagram.element(new QName(SYMBOLS, cNamespace));
        if (cSymbols != null) {
            //TableSymbol
            List<Element> oTableSymbols = cSymbols.elements(new QName(TABLESYMBOL, oNamespace));
            for (Element tableSymbol : oTableSymbols) {
                //Object
                List<Element> objects = tableSymbol.elements(new QName(OBJECT, cNamespace));
                // The counter restarts for every table symbol, so seq is the index among that
                // symbol's Object children.
                int refTableIdx = 0;
                for (Element object : objects) {
                    Element oTable = object.element(new QName(TABLE, oNamespace));
                    if (oTable != null) {
                        String refTable = oTable.attribute(REF).getValue();
                        if (itemMap.get(refTable) instanceof TableAp) {
                            TableSymbolAp tableSymbolAP = new TableSymbolAp();
                            this.fillBaseProp(tableSymbol, tableSymbolAP, refTableIdx);
                            // setPosition leaves the symbol without a position when Rect is absent
                            // or does not yield four numbers.
                            this.setPosition(tableSymbol, tableSymbolAP);
                            tableSymbolAP.setTableId(((TableAp) itemMap.get(refTable)).getId());
                            tableSymbolAP.setParentId(physicalDiagram.getId());
                            physicalDiagram.getTableSymbolAps().add(tableSymbolAP);
                        }
                    }
                    refTableIdx++;
                }
            }//for

            List<Element> oRefSymbols = cSymbols.elements(new QName(REFERENCESYMBOL, oNamespace));
            int refIdx = 0;
            for (Element oRefSymbol : oRefSymbols) {
                // The reference symbol is registered in itemMap under its own Id through
                // fillBaseProp, even if it is dropped below.
                ReferenceSymbolAp referenceSymbolAp = new ReferenceSymbolAp();
                this.fillBaseProp(oRefSymbol, referenceSymbolAp, refIdx);
                // Source Symbol
                List<Element> cSourceSymbols = oRefSymbol.elements(new QName(SOURCESYMBOL, cNamespace));
                // A source ref must name a table symbol registered above. The new TableSymbolAp
                // copies only that symbol's table id, and when several source entries resolve, the
                // last one wins.
                for (Element cSourceSymbol : cSourceSymbols) {
                    Element sourceSymbol = cSourceSymbol.element(new QName(TABLESYMBOL, oNamespace));
                    if (sourceSymbol != null) {
                        String refId = sourceSymbol.attribute(REF).getValue();
                        TableSymbolAp symbolAP = new TableSymbolAp();
                        if (itemMap.get(refId) instanceof TableSymbolAp) {
                            TableSymbolAp tableSymbolAp = (TableSymbolAp) itemMap.get(refId);
                            String tableId = tableSymbolAp.getTableId();
                            symbolAP.setParentId(referenceSymbolAp.getId());
                            symbolAP.setTableId(tableId);
                            referenceSymbolAp.setSourceSymbol(symbolAP);
                        }
                    }
                }

                //Destination Symbol
                List<Element> cDesSymbols = oRefSymbol.elements(new QName(DESTINATIONSYMBOL, cNamespace));
                // Destination ends are resolved the same way as source ends, again with the last
                // resolving entry winning.
                for (Element cDesSymbol : cDesSymbols) {
                    Element desSymbol = cDesSymbol.element(new QName(TABLESYMBOL, oNamespace));
                    if (desSymbol != null) {
                        String refId = desSymbol.attribute(REF).getValue();
                        if (itemMap.get(refId) instanceof TableSymbolAp) {
                            TableSymbolAp symbolAP = new TableSymbolAp();
                            TableSymbolAp ap = (TableSymbolAp) itemMap.get(refId);
                            String tableId = ap.getTableId();
                            symbolAP.setParentId(referenceSymbolAp.getId());
                            symbolAP.setTableId(tableId);
                            referenceSymbolAp.setDestinationSymbol(symbolAP);
                        }
                    }
                }

                //obj reference 线
                Element cObject = oRefSymbol.element(new QName(OBJECT, cNamespace));
                if (cObject != null) {
                    List<Element> cReferences = cObject.elements(new QName(REFERENCE, oNamespace));
                    for (Element cReference : cReferences) {
                        String refId = cReference.attribute(REF).getValue();
                        if (itemMap.get(refId) instanceof RelationShipAp) {
                            RelationShipAp relationShipAp = (RelationShipAp) itemMap.get(refId);
                            RelationShipSymbolAp symbolAp = new RelationShipSymbolAp();
                            symbolAp.setParentId(referenceSymbolAp.getId());
                            symbolAp.setRelationShipId(relationShipAp.getId());
                            referenceSymbolAp.setRelationShipSymbol(symbolAp);
                        }
                    }
                }
                referenceSymbolAp.setParentId(physicalDiagram.getId());
                // The symbol is kept only when both ends resolved; a relationship line is not
                // required. refIdx advances for dropped symbols too.
                if (referenceSymbolAp.getSourceSymbol() != null && referenceSymbolAp.getDestinationSymbol() != null) {
                    physicalDiagram.getReferenceSymbolAps().add(referenceSymbolAp);
                }
                refIdx++;
            }
        }
        // Coordinates are normalized only after every table symbol of this diagram has been
        // placed.
        this.handleCoordinate(physicalDiagram);
        return physicalDiagram;
    }


    /**
     * 处理表格信息，有些pdm表格图位置在坐标负数区域
     *
     * @param physicalDiagram pdm 图信息
     */
    private void handleCoordinate(PhysicalDiagram physicalDiagram) {
        // 获取所有的表格图信息
        if (physicalDiagram.getTableSymbolAps().isEmpty()) {
            return;
        }
        // Normalization needs the full set of symbols, so the extremes are found first and applied
        // in a second loop.
        List<TableSymbolAp> tableSymbolAps = physicalDiagram.getTableSymbolAps();
        // 获取X轴最小的值以及y轴最大的值
        int xMin = 0;
        int yMax = 0;
        // Smallest x and largest y are seeded from the first symbol, so the result is correct
        // whether or not the values straddle zero.
        for (int i = 0; i < tableSymbolAps.size(); i++) {
            TableSymbolAp tableSymbolAp = tableSymbolAps.get(i);
            Position position = tableSymbolAp.getPosition();
            if (i == 0) {
                xMin = position.getX();
                yMax = position.getY();
            } else {
                if (xMin > position.getX()) {
                    xMin = position.getX();
                }
                if (yMax < position.getY()) {
                    yMax = position.getY();
                }
            }
        }
        // 按照x，y最小值，最大值进行处理
        for (TableSymbolAp tableSymbolAp : tableSymbolAps) {
            Position position = tableSymbolAp.getPosition();
            int x = position.getX();
            int y = position.getY();
            // If any x is negative, every x is shifted right by |xMin| plus a margin of 50,
            // putting the leftmost symbol at 50; for example with xMin = -12, x = -12 becomes 50
            // and x = 8 becomes 70. The sum is never negative because x is at least xMin.
            if (xMin < 0) {
                position.setX(Math.abs(x + Math.abs(xMin) + 50));
            }
            // If any y is positive, y is mirrored against yMax as |y - yMax| + 50, putting the
            // highest symbol at 50 with lower ones further down; for example with yMax = 20, y =
            // 20 becomes 50 and y = -10 becomes 80. When every y is zero or below, y is left
            // unchanged.
            if (yMax > 0) {
                position.setY(Math.abs(y - yMax) + 50);
            }
        }
    }

    private void setLinePoint(Element oRefSymbol, ReferenceSymbolAp referenceSymbolAp) {
        // Compares the first and last point of ListOfPoints with the Rect numbers. An x equal to
        // the first or third value means left or right; otherwise a y equal to the second or
        // fourth value means bottom or top. Because x is tested first, a point on a corner counts
        // as left or right. Each text must hold at least four integers.
        Element element = oRefSymbol.element(new QName(LISTOFPOINTS, aNamespace));
        Element element1 = oRefSymbol.element(new QName(RECT, aNamespace));
        if (element != null && element1 != null) {
            String listPointValue = element.getText();
            String rectValue = element1.getText();
            List<Integer> rct = this.getLinePoints(rectValue);
            List<Integer> lpv = this.getLinePoints(listPointValue);
            Integer t_x1 = rct.get(0);
            Integer t_y1 = rct.get(1);
            Integer t_x2 = rct.get(2);
            Integer t_y2 = rct.get(3);
            Integer x1 = lpv.get(0);
            Integer y1 = lpv.get(1);
            Integer x2 = lpv.get(lpv.size() - 2);
            Integer y2 = lpv.get(lpv.size() - 1);
            if (x1.equals(t_x1)) {
                referenceSymbolAp.setSourceLinePoint(LineDirection.left.name());
            } else if (x1.equals(t_x2)) {
                referenceSymbolAp.setSourceLinePoint(LineDirection.right.name());
            } else if (y1.equals(t_y1)) {
                referenceSymbolAp.setSourceLinePoint(LineDirection.bottom.name());
            } else if (y1.equals(t_y2)) {
                referenceSymbolAp.setSourceLinePoint(LineDirection.top.name());
            }

            if (x2.equals(t_x1)) {
                referenceSymbolAp.setDestinationLinePoint(LineDirection.left.name());
            } else if (x2.equals(t_x2)) {
                referenceSymbolAp.setDestinationLinePoint(LineDirection.right.name());
            } else if (y2.equals(t_y1)) {
                referenceSymbolAp.setDestinationLinePoint(LineDirection.bottom.name());
            } else if (y2.equals(t_y2)) {
                referenceSymbolAp.setDestinationLinePoint(LineDirection.top.name());
            }
        }
    }

    /**
     * 设置图形的坐标:x,y
     */
    private void setPosition(Element tableSymbol, TableSymbolAp symbolAp) {
        // For example, Rect numbers -1200, 3000, 2400, -600 become -40, 150, 80, -30, giving x =
        // -40 (first value) and y = -30 (fourth value).
        Element element = tableSymbol.element(new QName(RECT, aNamespace));
        if (element != null) {
            String rectValue = element.getText();
            List<Integer> coordinate = this.getCoordinate(rectValue);
            if (coordinate.size() != 4) {
                return;
            }
            Position position = new Position();
            position.setX(coordinate.get(0));
            position.setY(coordinate.get(3));
            symbolAp.setPosition(position);
        }
    }

    private List<Integer> getLinePoints(String value) {
        // Returns every signed integer in the text, in order and unscaled, and an empty list when
        // there are none; Integer.parseInt throws for a number outside the int range.
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(value);
        List<Integer> cds = new ArrayList<>(4);
        while (matcher.find()) {
            int coordinate = Integer.parseInt(matcher.group());
            cds.add(coordinate);
        }
        return cds;
    }

    private List<Integer> getCoordinate(String value) {
        // Even positions are divided by 30 and odd positions by 20, then floored, so negative
        // values round toward minus infinity: -1200 becomes -40, 3000 at an odd position becomes
        // 150, and -610 at an odd position becomes -31.
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(value);
        List<Integer> coordinates = new ArrayList<>(4);
        int i = 0;
        while (matcher.find()) {
            int coordinate = Integer.parseInt(matcher.group());
            if (i % 2 == 0) {
                coordinates.add((int) Math.floor(coordinate / 30.0));
            } else {
                coordinates.add((int) Math.floor(coordinate / 20.0));
            }
            i++;
        }
        return coordinates;
    }

    private RelationShipAp getRelationshipAp(Element oReference, int index) throws Exception {
        RelationShipAp relationshipAp = new RelationShipAp();
        // The relationship is registered in itemMap here, before any of the checks below can still
        // reject it.
        this.fillBaseProp(oReference, relationshipAp, index);
        // cardinality
        Element aCardinality = oReference.element(new QName(CARDINALITY, aNamespace));
        // The cardinality text is stored as the type without validation, and is null when the
        // element is absent.
        relationshipAp.setType(this.getTextFromEle(aCardinality));
        // ParentTable
        Element cParentTable = oReference.element(new QName(PARENT_TABLE, cNamespace));
        // The parent side becomes the start node; c:ParentTable must be present for this lookup.
        Element oParentTable = cParentTable.element(new QName(TABLE, oNamespace));
        if (oParentTable == null) {
            return null;
        }
        // 有shortcut暂不处理
        Element shortCut = cParentTable.element(new QName(SHORT_CUT, oNamespace));
        // A parent that also carries an o:Shortcut yields no relationship, even though its o:Table
        // was found.
        if (shortCut != null) {
            return null;
        }
        String parentRefid = oParentTable.attribute(REF).getValue();
        Object parentTable = itemMap.get(parentRefid);
        // Unlike the null returns above, a parent Ref that does not resolve to a registered table
        // aborts the whole conversion.
        if (!(parentTable instanceof TableAp)) {
            throw new Exception(String.format("Reference[%s] ParentTable can not found ref [%s]", relationshipAp.getName(), parentRefid));
        }
        RelNode startNode = new RelNode();
        startNode.setId(Uuid16.create().toString());
        startNode.setParentId(relationshipAp.getId());
        startNode.setTableId(((TableAp) parentTable).getId());
        relationshipAp.setRelStart(startNode);

        // ChildTable
        Element cChildTable = oReference.element(new QName(CHILD_TABLE, cNamespace));
        // A missing child o:Table returns null even after the start node was attached; the caller
        // then drops the whole relationship.
        Element oChildTable = cChildTable.element(new QName(TABLE, oNamespace));
        if (oChildTable == null) {
            return null;
        }
        String childRefid = oChildTable.attribute(REF).getValue();
        Object childTable = itemMap.get(childRefid);
        if (!(childTable instanceof TableAp)) {
            throw new Exception(String.format("Reference[%s] ChildTable can not found ref [%s]", relationshipAp.getName(), childRefid));
        }

        // Each o:ReferenceJoin adds its Object1 column to the start node, so every join must carry
        // Object1 with a resolvable o:Column.
        Element cJoinsEle = oReference.element(new QName(JOINS, cNamespace));
        if (cJoinsEle != null) {
            List<Element> cJoins = cJoinsEle.elements(new QName(REFERENCE_JOIN, oNamespace));
            if (cJoins != null) {
                for (Element join : cJoins) {
                    Element object1 = join.element(new QName("Object1", cNamespace));
                    Element oColumn1 = object1.element(new QName(COLUMN, oNamespace));
                    String refid1 = oColumn1.attribute(REF).getValue();
                    Object column1 = itemMap.get(refid1);
                    if (!(column1 instanceof ColumnAp)) {
                        throw new Exception(String.format("Reference[%s] cJoins can not found ref [%s]", relationshipAp.getName(), refid1));
                    }
                    RefColumnAp refColumnAp = new RefColumnAp();
                    refColumnAp.setId(Uuid16.create().toString());
                    refColumnAp.setParentId(startNode.getId());
                    refColumnAp.setRefId(((ColumnAp) column1).getId());
                    startNode.getColumnIds().add(refColumnAp);

                    // Object2 is optional; when present, its column goes to the end node, which is
                    // tied to the child table.
                    Element object2 = join.element(new QName("Object2", cNamespace));
                    if (object2 != null) {
                        Element oColumn2 = object2.element(new QName(COLUMN, oNamespace));
                        String refid2 = oColumn2.attribute(REF).getValue();
                        Object column2 = itemMap.get(refid2);
                        if (!(column2 instanceof ColumnAp)) {
                            throw new Exception(String.format("Reference[%s] cJoins can not found ref [%s]", relationshipAp.getName(), refid2));
                        }
                        // 复合外键的各列共用一个结束节点
                        RelNode endNode = relationshipAp.getRelEnd();
                        // The first join with an Object2 creates the end node and later joins
                        // reuse it, so two joins give one start node with two column refs and one
                        // end node with two. If no join has an Object2, the relationship keeps no
                        // end node.
                        if (endNode == null) {
                            endNode = new RelNode();
                            endNode.setId(Uuid16.create().toString());
                        }
                        endNode.setParentId(relationshipAp.getId());
                        endNode.setTableId(((TableAp) childTable).getId());

                        RefColumnAp refColumnAp1 = new RefColumnAp();
                        refColumnAp1.setId(Uuid16.create().toString());
                        refColumnAp1.setParentId(endNode.getId());
                        refColumnAp1.setRefId(((ColumnAp) column2).getId());
                        endNode.getColumnIds().add(refColumnAp1);
                        relationshipAp.setRelEnd(endNode);

                    }
                }
            }
        }

        return relationshipAp;
    }

    // 填充 TableAp
    private TableAp getTableAp(Element tableEle, int seq) throws Exception {
        // Parts are built in a fixed order. Columns come first so keys and indexes can resolve
        // column refs. Keys and indexes come before c:PrimaryKey and c:ClusterObject, which point
        // at objects that initDMKey and getIndexAp register.
        TableAp tableAp = new TableAp();
        this.fillBaseProp(tableEle, tableAp, seq);
        Element code = tableEle.element(new QName(CODE, aNamespace));
        tableAp.setTableName(getTextFromEle(code));
        Element modifyDate = tableEle.element(new QName(MODIFICATION_DATE, aNamespace));
        String textFromEle = this.getTextFromEle(modifyDate);
        // The ModificationDate text is parsed as an int and scaled by 1000 into a long version, so
        // 1500000000 becomes 1500000000000; absent or non-numeric text throws
        // NumberFormatException.
        tableAp.setVersion(Integer.parseInt(textFromEle) * 1000L);

        LocaleString localeName = tableAp.getName();
        if (localeName != null) {
            String name = localeName.getLocaleValue_zh_CN();
            if (StringUtils.isNotEmpty(name)) {
                // When the zh_CN name holds a bracketed part, the name becomes just that part, as
                // in 订单(T_ORDER) giving T_ORDER. ASCII brackets win; full-width ones are used only
                // when the ASCII one is absent or at index 0, and a bracket at index 0 is never
                // accepted.
                int indexStart = name.indexOf("(") > 0 ? name.indexOf("(") : name.indexOf("（");
                int indexEnd = name.indexOf(")") > 0 ? name.indexOf(")") : name.indexOf("）");
                if (indexStart > 0 && indexEnd > 0) {
                    tableAp.setName(new LocaleString(name.substring(indexStart + 1, indexEnd)));
                }
            }
        }
        // columns
        Element columnsEle = tableEle.element(new QName(COLUMNS, cNamespace));
        // The column index restarts for each table and becomes each column's seq.
        if (columnsEle != null) {
            List<Element> columns = columnsEle.elements(new QName(COLUMN, oNamespace));
            if (columns != null) {
                int columnIdx = 0;
                for (Element columnEle : columns) {
                    ColumnAp columnAp = this.getColumnAp(columnEle, columnIdx);
                    columnAp.setParentId(tableAp.getId());
                    tableAp.getColumns().add(columnAp);
                    columnIdx++;
                }
            }
        }
        // alternate keys
        Element keysEle = tableEle.element(new QName(KEYS, cNamespace));
        // Every o:Key, whether primary or alternate, becomes a PrimaryKeyAp registered in itemMap;
        // none of them is attached to the table here.
        if (keysEle != null) {
            List<Element> keys = keysEle.elements(new QName(KEY, oNamespace));
            if (keys != null) {
                int keyIdx = 0;
                for (Element keyEle : keys) {
                    this.initDMKey(keyEle, tableAp, keyIdx);
                    keyIdx++;
                }
            }
        }
        // indexes
        Element indexesEle = tableEle.element(new QName(INDEXES, cNamespace));
        // Indexes must come after columns because their IndexColumn refs are resolved against
        // columns in itemMap.
        if (indexesEle != null) {
            List<Element> indexes = indexesEle.elements(new QName(INDEX, oNamespace));
            if (indexes != null) {
                int idxIdx = 0;
                for (Element index : indexes) {
                    IndexAp indexAp = this.getIndexAp(index, tableAp, idxIdx);
                    indexAp.setParentId(tableAp.getId());
                    tableAp.getIndexs().add(indexAp);
                    idxIdx++;
                }
            }
        }
        // primary key
        Element cPrimaryKey = tableEle.element(new QName(PRIMARY_KEY, cNamespace));
        // The table's primary key is the same PrimaryKeyAp object that initDMKey registered, so a
        // cluster flag set later on that Key also shows on the table's primary key. A c:PrimaryKey
        // without an o:Key sets null.
        if (cPrimaryKey != null) {
            PrimaryKeyAp primaryKey = this.getPrimaryKeyAp(cPrimaryKey, tableAp);
            if (primaryKey != null) {
                primaryKey.setParentId(tableAp.getId());
            }
            tableAp.setPrimaryKey(primaryKey);
        }

        // cluster
        Element cCluster = tableEle.element(new QName(CLUSTER_OBJECT, cNamespace));
        if (cCluster != null) {
            // Runs last so both the index and the key it may point at are already registered.
            this.initDmCluster(cCluster, tableAp);
        }
        return tableAp;
    }

    private void initDmCluster(Element cCluster, TableAp tableAp) throws Exception {
        if (cCluster == null) {
            return;
        }
        // 索引
        Element oIndex = cCluster.element(new QName(INDEX, oNamespace));
        if (oIndex != null) {
            String refid = oIndex.attribute(REF).getValue();
            Object index = itemMap.get(refid);
            if (!(index instanceof IndexAp)) {
                throw new Exception(String.format("tableAp [%s] ClusterObject Index can not found ref [%s]", tableAp, refid));
            }
            ((IndexAp) index).setCluster(true);
        }
        // Key
        Element oKey = cCluster.element(new QName(KEY, oNamespace));
        // A Key ref must resolve to a PrimaryKeyAp, which can be any key built by initDMKey.
        if (oKey != null) {
            String refid = oKey.attribute(REF).getValue();
            Object key = itemMap.get(refid);
            if (!(key instanceof PrimaryKeyAp)) {
                throw new Exception(String.format("tableAp [%s] ClusterObject Key can not found ref [%s]", tableAp, refid));
            }
            ((PrimaryKeyAp) key).setCluster(true);
        }
    }

    private PrimaryKeyAp getPrimaryKeyAp(Element cPrimaryKey, TableAp tableAp) throws Exception {
        // Returns null when the collection names no key; otherwise the key must already be
        // registered, or an exception stops the conversion.
        Element oPrimaryKey = cPrimaryKey.element(new QName(KEY, oNamespace));
        if (oPrimaryKey == null) {
            return null;
        }
        String refid = oPrimaryKey.attribute(REF).getValue();
        Object dmKey = itemMap.get(refid);
        if (!(dmKey instanceof PrimaryKeyAp)) {
            throw new Exception(String.format("tableAp[%s] PrimaryKey can not found ref [%s]", tableAp, refid));
        }
        return (PrimaryKeyAp) dmKey;
    }

    /**
     * 填充 IndexAp {@link IndexAp}
     *
     * @param element index元素
     * @param tableAp 所属ap
     * @return 填充后的ap
     */
    private IndexAp getIndexAp(Element element, TableAp tableAp, int seq) throws Exception {
        IndexAp indexAp = new IndexAp();
        // Besides fillBaseProp, the index takes its table's physical name, its name from a:Code,
        // and a unique flag that is true only for the text 1.
        this.fillBaseProp(element, indexAp, seq);
        indexAp.setTableName(tableAp.getTableName());
        Element code = element.element(new QName(CODE, aNamespace));
        indexAp.setIndexName(getTextFromEle(code));
        Element aUnique = element.element(new QName(UNIQUE, aNamespace));
        indexAp.setUnique(this.getBooleanFromEle(aUnique));
        // index columns
        Element indexColumnsEle = element.element(new QName(INDEX_COLUMNS, cNamespace));
        if (indexColumnsEle != null) {
            List<Element> indexColumns = indexColumnsEle.elements(new QName(INDEX_COLUMN, oNamespace));
            if (indexColumns != null) {
                int columnIdx = 0;
                // Each IndexColumn gets its own id and seq from fillBaseProp and points at its
                // column by RefId; each one must contain c:Column/o:Column.
                for (Element indexColumn : indexColumns) {
                    RefColumnAp indexColumnAp = new RefColumnAp();
                    this.fillBaseProp(indexColumn, indexColumnAp, columnIdx);
                    Element cColumn = indexColumn.element(new QName(COLUMN, cNamespace));
                    Element oColumn = cColumn.element(new QName(COLUMN, oNamespace));
                    String refid = oColumn.attribute(REF).getValue();
                    Object columnAp = itemMap.get(refid);
                    if (!(columnAp instanceof ColumnAp)) {
                        throw new Exception(String.format("tableAp[%s] RefColumnAp [%s] Column not found, Ref is %s", tableAp, indexColumnAp.getId(), refid));
                    }
                    indexColumnAp.setParentId(indexAp.getId());
                    indexColumnAp.setRefId(((ColumnAp) columnAp).getId());
                    indexAp.getIndexColumnAps().add(indexColumnAp);
                    columnIdx++;
                }
            }
        }
        return indexAp;
    }

    // 填充 PrimaryKeyAp {@link PrimaryKeyAp}
    private void initDMKey(Element element, TableAp tableAp, int keyIdx) throws Exception {
        PrimaryKeyAp dmKey = new PrimaryKeyAp();
        // The key's id comes from the XML Id, so the c:PrimaryKey and c:ClusterObject refs of the
        // table can find it.
        this.fillBaseProp(element, dmKey, keyIdx);
        Element constraint = element.element(new QName(CONSTRAINTNAME, aNamespace));
        // For example, table t_order with no a:ConstraintName gets PK_T_ORDER; Locale.ENGLISH
        // keeps upper-casing independent of the default locale.
        if (constraint == null) {
            String pk = "PK_" + tableAp.getTableName().toUpperCase(Locale.ENGLISH);
            dmKey.setPk(pk);
        } else {
            dmKey.setPk(getTextFromEle(constraint));
        }
        dmKey.setTableName(tableAp.getTableName());
        dmKey.setParentId(tableAp.getId());
        Element keyColumnsEle = element.element(new QName(KEY_COLUMNS, cNamespace));
        if (keyColumnsEle != null) {
            List<Element> columnEles = keyColumnsEle.elements(new QName(COLUMN, oNamespace));
            if (columnEles != null) {
                // Every column listed under any key of the table is flagged as a primary key
                // column and gets a new Uuid16-identified reference entry in the key's column
                // list.
                for (Element columnEle : columnEles) {
                    RefColumnAp refColumnAp = new RefColumnAp();
                    String refid = columnEle.attribute(REF).getValue();
                    Object columnObj = itemMap.get(refid);
                    if (!(columnObj instanceof ColumnAp)) {
                        throw new Exception(String.format("tableAp[%s] PrimaryKey [%s] Column not found, Ref is %s", tableAp, dmKey.getTableName(), refid));
                    }
                    ((ColumnAp) columnObj).setPrimaryKey(true);
                    refColumnAp.setId(Uuid16.create().toString());
                    refColumnAp.setParentId(dmKey.getId());
                    refColumnAp.setRefId(((ColumnAp) columnObj).getId());
                    dmKey.getPkColumnList().add(refColumnAp);
                }
            }
        }
    }

    private ColumnAp getColumnAp(Element element, int seq) {
        // Reads the column's name, default, type, length, precision, not-null flag and comment
        // from its a: child elements.
        ColumnAp columnAp = new ColumnAp();
        this.fillBaseProp(element, columnAp, seq);
        Element code = element.element(new QName(CODE, aNamespace));
        columnAp.setColumnName(getTextFromEle(code));
        Element defaultValueEle = element.element(new QName(DEFAULT_VALUE, aNamespace));
        columnAp.setColumnDef(getTextFromEle(defaultValueEle));
        Element cDataType = element.element(new QName(DATA_TYPE, aNamespace));
        //varchar(32)
        String dataType = getTextFromEle(cDataType);
        if (dataType != null && dataType.length() > 0) {
            int index = dataType.indexOf("(");
            if (index > 0) {
                dataType = dataType.substring(0, index);
            }
            if (StringUtils.isNotBlank(dataType)) {
                dataType = dataType.trim();
            }
        }
        // convertDataType turns a missing type into VARCHAR and maps aliases; DataType.valueOfName
        // then gives the value stored on the column.
        String type = convertDataType(dataType);
        columnAp.setColunmType(DataType.valueOfName(type).getValue());
        Element cLength = element.element(new QName(LENGTH, aNamespace));
        // Length and precision stay 0 when the element is absent or empty; non-numeric text throws
        // NumberFormatException.
        int length = 0;
        if (StringUtils.isNotEmpty(getTextFromEle(cLength))) {
            length = Integer.parseInt(getTextFromEle(cLength));
        }
        columnAp.setColumnLength(length);
        Element aPrecision = element.element(new QName(PRECISION, aNamespace));
        int digits = 0;
        if (StringUtils.isNotEmpty(getTextFromEle(aPrecision))) {
            digits = Integer.parseInt(getTextFromEle(aPrecision));
        }
        columnAp.setColumnPrecision(digits);
        Element mandatory = element.element(new QName(COLUMN_MANDATORY, aNamespace));
        // Not-null is true only when Column.Mandatory reads 1.
        columnAp.setNotNull(this.getBooleanFromEle(mandatory));
        Element aComment = element.element(new QName(COMMENT, aNamespace));
        columnAp.setDescription(getTextFromEle(aComment));
        return columnAp;
    }

    /**
     * 基本项目的填充<br/>
     * 包括:id、编号、名称、序号
     *
     * @param element 需要填充的XML元素
     * @param apInfo  Ap对象
     * @param index   本XML文档下同节点下的索引一般从0开始
     */
    private void fillBaseProp(Element element, DataModelBaseElement apInfo, int index) {
        // An element with no Id attribute is left untouched and never registered, so no ref can
        // resolve to it and the object keeps its defaults.
        Attribute idAttr = element.attribute(ID);
        if (idAttr == null) {
            return;
        }
        Element name = element.element(new QName(NAME, aNamespace));
        apInfo.setName(new LocaleString(getTextFromEle(name)));
        // 编号：使用code，不使用name
        Element code = element.element(new QName(CODE, aNamespace));
        // Keys are unique across the whole document, not per type or per table. A repeated code
        // gets _ plus a counter shared by all repeats, so three columns coded FID become FID,
        // FID_0 and FID_1, and the next repeat of any code takes _2.
        String key = getTextFromEle(code);

        // 相同表名加上序号
        //如果已经存在则重命名
        if (!itemKey.add(key)) {
            key = key + "_" + itemIndex;
            itemIndex++;
        }
        itemKey.add(key);
        apInfo.setKey(key);
        // The XML Id becomes the model id and the itemMap key, so a later element with the same Id
        // replaces the earlier one as the target of refs.
        String id = idAttr.getValue();
        apInfo.setId(id);
        apInfo.setSeq(index);
        // 存放id及相应的数据结构
        itemMap.put(id, apInfo);
    }

    private String getTextFromEle(Element element) {
        // Returns null for an absent element; otherwise returns the element's text with
        // surrounding whitespace removed.
        String text = null;
        if (element != null) {
            text = element.getText();
        }
        if (text != null) {
            text = text.trim();
        }
        return text;
    }

    private boolean getBooleanFromEle(Element element) {
        // Only the exact trimmed text 1 counts as true; an absent element, 0, true or any other
        // text gives false.
        return "1".equals(getTextFromEle(element));
    }

    private String convertDataType(String type) {
        // A missing type defaults to VARCHAR. Known aliases map to upper-case names, such as
        // varchar2 to VARCHAR, ntext to NCLOB and image to BLOB; any other type passes through
        // lower-cased, so INT becomes int.
        if (type == null) {
            return "VARCHAR";
        }
        type = type.toLowerCase();
        String dataType;
        switch (type) {
            case "vchar":
                dataType = "VARCHAR";
                break;
            case "nvarchar2":
                dataType = "NVARCHAR";
                break;
            case "ntext":
                dataType = "NCLOB";
                break;
            case "image":
                dataType = "BLOB";
                break;
            case "vachar":
                dataType = "VARCHAR";
                break;
            case "varchar2":
                dataType = "VARCHAR";
                break;
            case "text":
                dataType = "CLOB";
                break;
            default:
                dataType = type;
                break;
        }
        return dataType;
    }
}
