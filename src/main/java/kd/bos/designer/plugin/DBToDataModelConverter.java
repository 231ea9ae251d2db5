/*
 * Builds a physical data model from an existing database by filling the given PDMEntityMetadata
 * with one diagram, one package and one TableAp for each selected table. For each table, columns
 * are read through DB.getFieldInfo, and the primary key and indexes are read through the Imeta for
 * DBRoute.meta. The key and index builders link to columns by matching names against the column
 * list just built for that table, so columns must be created first. Tables come from the JSON list
 * held in tables, or from every table of dbRoute when that is blank. The metadata passed to the
 * constructor is changed in place.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.armor.core.util.StringUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDException;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 * 数据库导入转换类
 *
 */
class DBToDataModelConverter {

    // 数据库
    private DBRoute dbRoute;

    // 表集合
    private String tables;

    // 模型对象
    private PDMEntityMetadata pdmMetadata;

    /**
     * Leaves every field null, so convert returns at once on an object built this way.
     */
    public DBToDataModelConverter() {
    }

    /**
     * tables is a JSON array of table names, or blank to import every table of dbRoute.
     */
    public DBToDataModelConverter(PDMEntityMetadata pdmMetadata, DBRoute dbRoute, String tables) {
        this.dbRoute = dbRoute;
        this.tables = tables;
        this.pdmMetadata = pdmMetadata;
    }


    /**
     * 转换逻辑
     */
    protected void convert() {
        // Without target metadata there is nothing to fill, so the call does nothing.
        if (pdmMetadata == null) {
            return;
        }

        // The diagram metadata copies the identity and ownership fields of the entity metadata so
        // that both describe the same model.
        PDMDiagramMetadata pdmDiagramMetadata = new PDMDiagramMetadata();
        // 初始化模型图
        pdmDiagramMetadata.setId(pdmMetadata.getId());
        pdmDiagramMetadata.setNumber(pdmMetadata.getNumber());
        pdmDiagramMetadata.setBizappId(pdmMetadata.getBizappId());
        pdmDiagramMetadata.setIsv(pdmMetadata.getIsv());
        pdmDiagramMetadata.setDevType(pdmMetadata.getDevType());
        pdmDiagramMetadata.setProduct(pdmMetadata.getProduct());

        PhysicalDiagram physicalDiagram = new PhysicalDiagram();
        // 初始化物理模型图
        physicalDiagram.setId(DB.genStringId(""));
        physicalDiagram.setKey("physicalDiagram");
        // For example, the number "hr_model" gives the diagram name "hr_model模型图".
        physicalDiagram.setName(new LocaleString(String.format("%s模型图", pdmMetadata.getNumber())));
        physicalDiagram.setParentId(pdmMetadata.getId());

        pdmDiagramMetadata.getPhysicalDiagramAps().add(physicalDiagram);
        pdmMetadata.setPdmDiagramMetadata(pdmDiagramMetadata);


        // 初始化包对象
        DMPackageAp packageAp = new DMPackageAp();
        packageAp.setParentId(pdmMetadata.getId());
        packageAp.setName(pdmMetadata.getName());
        packageAp.setKey("package");
        packageAp.setId(DB.genStringId(""));
        // Every table built below is parented to this single package.
        pdmMetadata.getPackageAps().add(packageAp);

        // Primary key and index details are read through this meta reader, while column details
        // come from DB.getFieldInfo, and both are queried against dbRoute.
        Imeta meta = MetaFactory.getMeta(DBRoute.meta);
        List<String> tableList = getTableList();
        if (tableList != null) {
            // Ids are generated in one batch sized to the table list, and i advances in step with
            // the loop, so tableIds[i] belongs to the i-th table.
            String[] tableIds = DB.genStringIds("", tableList.size());
            int i = 0;
            for (String table : tableList) {
                TableAp tableAp = new TableAp();
                tableAp.setId(tableIds[i]);
                tableAp.setTableName(table);
                tableAp.setName(new LocaleString(table));
                tableAp.setKey(table);
                tableAp.setParentId(packageAp.getId());
                List<ColumnAp> columnApList = new ArrayList<>();
                List<FieldInfo> fieldInfoList = DB.getFieldInfo(dbRoute, table);
                if (fieldInfoList != null) {
                    String[] columnIds = DB.genStringIds("", fieldInfoList.size());
                    // j counts every field info entry, including any that yields no column, so it
                    // is both the index into columnIds and the column sequence: three fields get
                    // the sequences 0, 1 and 2.
                    int j = 0;
                    for (FieldInfo fieldInfo : fieldInfoList) {
                        ColumnAp columnAp = this.createColumnAp(fieldInfo, columnIds[j], j);
                        if (columnAp != null) {
                            // 设置字段AP父id
                            columnAp.setParentId(tableAp.getId());
                            columnApList.add(columnAp);
                        }
                        j++;
                    }
                }
                // The list is attached before the key and index are built, and createPrimaryKeyAp
                // flags entries of this same list as key columns, so the flags show on the table's
                // columns.
                tableAp.setColumns(columnApList);
                PkInfo pkInfo = meta.queryPkInfo(dbRoute, table);
                PrimaryKeyAp primaryKeyAp = createPrimaryKeyAp(pkInfo, table, columnApList);
                // A table with no primary key info gets no PrimaryKeyAp at all.
                if (primaryKeyAp != null) {
                    primaryKeyAp.setParentId(tableAp.getId());
                    tableAp.setPrimaryKey(primaryKeyAp);
                }
                List<IndexInfo> indexInfoList = meta.queryIndexInfos(dbRoute, table);
                if (indexInfoList != null) {
                    String[] indexIds = DB.genStringIds("", indexInfoList.size());
                    // k advances for each index info, in step with indexIds, so skipped entries
                    // still use up an id.
                    int k = 0;
                    for (IndexInfo indexInfo : indexInfoList) {
                        IndexAp indexAp = createIndexAp(indexInfo, table, columnApList, indexIds[k]);
                        if (indexAp != null) {
                            indexAp.setParentId(tableAp.getId());
                            tableAp.getIndexs().add(indexAp);
                        }
                        k++;
                    }
                }
                // Each table is added to the package only after its columns, key and indexes are
                // complete.
                packageAp.getTableAps().add(tableAp);
                i++;

            }
        }

    }

    /**
     * Builds an index element whose column references point to the ColumnAp ids of the current
     * table. Index columns are matched to columns by exact, case-sensitive name, so an index
     * column without a matching name adds no reference. Null index info returns null, which the
     * caller skips.
     */
    private IndexAp createIndexAp(IndexInfo indexInfo, String table, List<ColumnAp>
            columnApList, String id) {
        if (indexInfo != null) {
            IndexAp indexAp = new IndexAp();
            indexAp.setId(id);
            indexAp.setIndexName(indexInfo.getIndexName());
            indexAp.setKey(indexInfo.getIndexName());
            indexAp.setName(new LocaleString(indexInfo.getAliasName()));
            indexAp.setTableName(table);
            // Imported indexes are always marked non-clustered, while uniqueness is taken from the
            // database.
            indexAp.setCluster(false);
            indexAp.setUnique(indexInfo.isUnique());
            List<IndexColumnString> indexColumnStringList = indexInfo.getColumnNameList();
            if (indexColumnStringList != null) {
                String[] refIds = DB.genStringIds("", indexColumnStringList.size());
                // n advances once per index column whether or not it matched, so refIds[n] pairs
                // with the n-th index column.
                int n = 0;
                for (IndexColumnString indexColumnString : indexColumnStringList) {
                    for (ColumnAp columnAp : columnApList) {
                        if (indexColumnString.getColumn().equals(columnAp.getColumnName())) {
                            RefColumnAp refColumnAp = new RefColumnAp();
                            refColumnAp.setRefId(columnAp.getId());
                            refColumnAp.setId(refIds[n]);
                            refColumnAp.setKey(columnAp.getColumnName());
                            refColumnAp.setName(new LocaleString(columnAp.getColumnName()));
                            indexAp.getIndexColumnAps().add(refColumnAp);
                        }
                    }
                    n++;
                }
            }
            return indexAp;
        }
        return null;
    }

    /**
     * Builds the primary key element for a table and, as a side effect, sets primaryKey on each
     * matching ColumnAp in columnApList. Columns are matched by exact name, and null key info
     * returns null.
     */
    private PrimaryKeyAp createPrimaryKeyAp(PkInfo pkInfo, String table, List<ColumnAp> columnApList) {
        if (pkInfo != null) {
            PrimaryKeyAp primaryKeyAp = new PrimaryKeyAp();
            // The key constraint name is the index name reported in the key info.
            String pk = pkInfo.getIndexName();
            primaryKeyAp.setPk(pk);
            primaryKeyAp.setTableName(table);
            primaryKeyAp.setId(DB.genStringId(""));
            // Imported primary keys are always marked non-clustered.
            primaryKeyAp.setCluster(false);
            List<IndexColumnString> pkList = pkInfo.getColumnNameList();
            if (pkList != null) {
                String[] refIds = DB.genStringIds("", pkList.size());
                // n follows the key columns in order, so refIds[n] is the reference id for the
                // n-th key column.
                int n = 0;
                for (IndexColumnString pkColumn : pkList) {
                    for (ColumnAp columnAp : columnApList) {
                        if (pkColumn.getColumn().equals(columnAp.getColumnName())) {
                            columnAp.setPrimaryKey(true);
                            RefColumnAp refColumnAp = new RefColumnAp();
                            refColumnAp.setRefId(columnAp.getId());
                            refColumnAp.setId(refIds[n]);
                            refColumnAp.setKey(columnAp.getColumnName());
                            refColumnAp.setName(new LocaleString(columnAp.getColumnName()));
                            primaryKeyAp.getPkColumnList().add(refColumnAp);
                        }
                    }
                    n++;
                }

            }
            return primaryKeyAp;
        }
        return null;
    }

    /**
     * 创建实体字段
     *
     * @param fieldInfo 字段信息
     * @param id        实体字段id
     * @param i         字段序号
     * @return 实体字段实体对象
     */
    private ColumnAp createColumnAp(FieldInfo fieldInfo, String id, int i) {
        ColumnAp columnAp = new ColumnAp();

        // 初始化字段信息
        columnAp.setId(id);
        // The display name prefers the column comment and falls back to the field name when the
        // comment is blank: a column f_amount with comment "金额" gets "金额", and one with no comment
        // gets "f_amount".
        String name = StringUtil.isNotBlank(fieldInfo.getFieldComment()) ? fieldInfo.getFieldComment() : fieldInfo.getFieldName();
        columnAp.setName(new LocaleString(name));
        columnAp.setKey(fieldInfo.getFieldName());
        columnAp.setColumnName(fieldInfo.getFieldName());
        columnAp.setColumnDef(fieldInfo.getDataDefault());

        // The length is checked before the int cast below, so a length beyond int range throws
        // instead of being cut to a wrong value.
        if (fieldInfo.getDataLength() > Integer.MAX_VALUE) {
            throw new KDException("字段长度超过了最大值。");
        }

        columnAp.setColumnLength((int) fieldInfo.getDataLength());
        columnAp.setColumnPrecision(fieldInfo.getDataPrecision());
        // The JDBC type code is mapped to the designer's data type and stored as that type's
        // value.
        columnAp.setColunmType(DataType.fromSqlType(fieldInfo.getJDBCDataType()).getValue());
        // NOT NULL is the inverse of the database's nullable flag.
        columnAp.setNotNull(!fieldInfo.isNullable());
        columnAp.setDescription(name);
        columnAp.setSeq(i);
        return columnAp;
    }


    /**
     * Returns the names of the tables to import: every table of dbRoute when tables is blank,
     * otherwise the parsed JSON list minus any names the database does not report.
     */
    private List<String> getTableList() {
        if (StringUtil.isBlank(tables)) {
            return DB.getTables(dbRoute);
        }
        List<String> dbTables = DB.getTables(dbRoute);
        List<String> tableList = SerializationUtils.fromJsonStringToList(this.tables, String.class);
        // A requested name is kept if the database list holds it in all lower or all upper case.
        // For example, "T_Demo" is kept when the database reports "t_demo" or "T_DEMO", and the
        // kept entry stays "T_Demo".
        tableList.removeIf(s -> !dbTables.contains(s.toLowerCase()) && !dbTables.contains(s.toUpperCase()));
        return tableList;
    }
}
