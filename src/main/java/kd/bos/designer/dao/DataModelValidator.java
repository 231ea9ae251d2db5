/*
 * Checks an entity data model's metadata for problems and records each finding as a
 * DataModelValidatorInfo appended to the validator-info list of the held PDMEntityMetadata, so
 * results pile up on that object rather than being returned. validatorDataModel drives the run. It
 * walks every package, flagging package keys and, within each package, table names and table keys
 * that repeat when compared ignoring case, and it passes every table through the platform
 * PDMValidator. It then flags repeated physical-diagram keys. The column, index and primary-key
 * rules build the same kind of record: the model number, a localized type label, the table key, a
 * name, a message and a level. Level 1 is what checkTable gives warnings, and level 2 is what it
 * gives every other non-info result.
 */
package kd.bos.designer.dao;

import static kd.bos.dataentity.resource.ResManager.loadKDString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;
import kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.model.validator.IValidateResult;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PDMValidator;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 实体模型错误校验类
 *
 */
public class DataModelValidator {

    /**
     * Resource project name passed as the third argument of every loadKDString lookup, so all
     * labels and messages here come from one localized resource set.
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    /**
     * Target of validation: read for packages, tables, diagrams and the model number, and written
     * through its validator-info list, which every check appends to without clearing; it must be
     * set before validatorDataModel runs.
     */
    private PDMEntityMetadata pdmMetadata;


    /**
     * Leaves pdmMetadata null, so setPdmMetadata must be called before validating.
     */
    public DataModelValidator() {

    }

    /**
     * Binds the metadata whose packages are validated and whose validator-info list receives the
     * results.
     */
    public DataModelValidator(PDMEntityMetadata pdmMetadata) {
        this.pdmMetadata = pdmMetadata;
    }

    public PDMEntityMetadata getPdmMetadata() {
        return pdmMetadata;
    }

    public void setPdmMetadata(PDMEntityMetadata pdmMetadata) {
        this.pdmMetadata = pdmMetadata;
    }

    /**
     * 实体模型数据校验
     */
    public void validatorDataModel() {
        // With no packages the run stops here, so in that case diagram keys are not checked
        // either.
        if (pdmMetadata.getPackageAps().isEmpty()) {
            return;
        }
        // Package checks run before diagram checks, so package and table findings come before
        // diagram findings in the validator-info list.
        checkPackage();
        checkPhysicalDiagram();

    }

    private void checkPackage() {
        List<DMPackageAp> packageAps = pdmMetadata.getPackageAps();
        // Maps upper-cased package keys seen so far to their first package; duplicates are
        // reported but not added, so three equal keys give two reports and the first package stays
        // in the map.
        Map<String, Object> packageKeys = new HashMap<>(packageAps.size());
        for (DMPackageAp packageAp : packageAps) {
            String packageKey = packageAp.getKey();
            // Blank keys are never reported as duplicates; they fall to the else branch and are
            // stored. Example: keys "Pkg" then "PKG" first store "PKG", then the second key
            // upper-cases to "PKG", is found, and is reported.
            if (StringUtils.isNotBlank(packageKey) && (packageKeys.containsKey(packageKey.toUpperCase(Locale.ENGLISH)) || packageKeys.containsKey(packageKey.toLowerCase(Locale.ENGLISH)))) {
                checkPackage(packageAp);
            } else {
                packageKeys.put(packageKey == null ? null : packageKey.toUpperCase(Locale.ENGLISH), packageAp);
            }
            // Table checks run for every package, including one just reported as a duplicate.
            List<TableAp> tableAps = packageAp.getTableAps();
            // The name and key maps are rebuilt for each package, so the same table name in two
            // different packages is not flagged.
            Map<String, Object> tableNames = new HashMap<>(tableAps.size());
            Map<String, Object> tableIds = new HashMap<>(tableAps.size());
            for (TableAp tableAp : tableAps) {
                // Every table goes through PDMValidator before its name and key are compared, so
                // its own findings are recorded first.
                checkTable(tableAp);
                String tableName = tableAp.getTableName();
                String tableKey = tableAp.getKey();
                // Unlike package keys, only null is exempt here, so two empty table names count as
                // duplicates. Example: "t_bd_user" then "T_BD_USER" flags the second table through
                // checkTableName.
                if (tableName != null && (tableNames.containsKey(tableName.toUpperCase(Locale.ENGLISH)) || tableNames.containsKey(tableName.toLowerCase(Locale.ENGLISH)))) {
                    checkTableName(tableAp);
                } else {
                    tableNames.put(tableName == null ? null : tableName.toUpperCase(Locale.ENGLISH), tableAp);
                }
                // The key test is independent of the name test, so one table can produce both a
                // name report and a key report.
                if (tableKey != null && (tableIds.containsKey(tableKey.toUpperCase(Locale.ENGLISH)) || tableIds.containsKey(tableKey.toLowerCase(Locale.ENGLISH)))) {
                    checkTableKey(tableAp);
                } else {
                    tableIds.put(tableKey == null ? null : tableKey.toUpperCase(Locale.ENGLISH), tableAp);
                }
            }
        }
    }

    /**
     * The key is non-blank here because the caller only reaches this method after isNotBlank
     * passed; the message quotes the key in both lower and upper case.
     */
    private void checkPackage(DMPackageAp packageAp) {
        String key = packageAp.getKey();
        DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
        validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
        validatorInfo.setValidatorType(loadKDString("包", "DataModelValidator_11", BOS_DATAMODEL_PLUGIN));
        validatorInfo.setValidatorNumber(key);
        validatorInfo.setValidatorName(packageAp.getName().getLocaleValue());
        String tbName = loadKDString("标识", "TablePlugin_10", BOS_DATAMODEL_PLUGIN);
        String msg = String.format(loadKDString("包“%1$s” 值 “%2$s” 或者 “%3$s” 已存在，请输入其他值。", "DataModelValidator_16", BOS_DATAMODEL_PLUGIN),
                tbName, key.toLowerCase(Locale.ENGLISH), key.toUpperCase(Locale.ENGLISH));
        validatorInfo.setResult(msg);
        // Level 2 is the level checkTable gives non-warning results, so duplicate keys rank with
        // those.
        validatorInfo.setLevel(2);
        pdmMetadata.getValidatorInfos().add(validatorInfo);
    }


    /**
     * Uses the same upper-cased map scheme as checkPackage, but across all diagrams of the model;
     * missing diagram metadata means there is nothing to check.
     */
    private void checkPhysicalDiagram() {
        //模型图校验
        PDMDiagramMetadata pdmDiagramMetadata = pdmMetadata.getPdmDiagramMetadata();
        if (pdmDiagramMetadata != null) {
            List<PhysicalDiagram> physicalDiagramAps = pdmDiagramMetadata.getPhysicalDiagramAps();
            Map<String, Object> diagramMap = new HashMap<>(physicalDiagramAps.size());
            for (PhysicalDiagram diagram : physicalDiagramAps) {
                String key = diagram.getKey();
                // Example: diagram keys "main" and "Main" both map to "MAIN", so the second is
                // reported and the first stays in the map.
                if (StringUtils.isNotBlank(key) && (diagramMap.containsKey(key.toUpperCase(Locale.ENGLISH)) || diagramMap.containsKey(key.toLowerCase(Locale.ENGLISH)))) {
                    DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
                    validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
                    validatorInfo.setValidatorType(loadKDString("模型图", "DataModelValidator_12", BOS_DATAMODEL_PLUGIN));
                    validatorInfo.setValidatorNumber(key);
                    validatorInfo.setValidatorName(diagram.getName().getLocaleValue());
                    String tbName = loadKDString("标识", "TablePlugin_10", BOS_DATAMODEL_PLUGIN);
                    String msg = String.format(loadKDString("模型图“%1$s” 值 “%2$s” 或者 “%3$s” 已存在，请输入其他值。", "DataModelValidator_15", BOS_DATAMODEL_PLUGIN),
                            tbName, key.toLowerCase(Locale.ENGLISH), key.toUpperCase(Locale.ENGLISH));
                    validatorInfo.setResult(msg);
                    validatorInfo.setLevel(2);
                    pdmMetadata.getValidatorInfos().add(validatorInfo);
                } else {
                    diagramMap.put(key == null ? null : key.toUpperCase(Locale.ENGLISH), diagram);
                }
            }
        }
    }

    /**
     * Reached only when the table name is non-null and already seen; the record carries the
     * table's key, while the message quotes the repeated table name in lower and upper case.
     */
    private void checkTableName(TableAp tableAp) {
        DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
        validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
        validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
        validatorInfo.setValidatorNumber(tableAp.getKey());
        validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
        String tbName = loadKDString("表名", "TablePlugin_4", BOS_DATAMODEL_PLUGIN);
        String msg = String.format(loadKDString("表“%1$s” 值 “%2$s” 或者 “%3$s” 已存在，请输入其他值。", "DataModelValidator_14", BOS_DATAMODEL_PLUGIN),
                tbName, tableAp.getTableName().toLowerCase(Locale.ENGLISH), tableAp.getTableName().toUpperCase(Locale.ENGLISH));
        validatorInfo.setResult(msg);
        validatorInfo.setLevel(2);
        pdmMetadata.getValidatorInfos().add(validatorInfo);
    }

    /**
     * Builds the same record as checkTableName, but the message labels the field as the identifier
     * and quotes the repeated table key.
     */
    private void checkTableKey(TableAp tableAp) {
        DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
        validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
        validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
        validatorInfo.setValidatorNumber(tableAp.getKey());
        validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
        String tbName = loadKDString("标识", "TablePlugin_10", BOS_DATAMODEL_PLUGIN);
        String msg = String.format(loadKDString("表“%1$s” 值 “%2$s” 或者 “%3$s” 已存在，请输入其他值。", "DataModelValidator_14", BOS_DATAMODEL_PLUGIN),
                tbName, tableAp.getKey().toLowerCase(Locale.ENGLISH), tableAp.getKey().toUpperCase(Locale.ENGLISH));
        validatorInfo.setResult(msg);
        validatorInfo.setLevel(2);
        pdmMetadata.getValidatorInfos().add(validatorInfo);
    }

    /**
     * 表数据校验
     *
     * @param tableAp 表元数据AP
     */
    private void checkTable(TableAp tableAp) {
        Table table = null;
        // This record object serves only the conversion-failure path; the result loop below
        // creates a fresh one for each item.
        DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
        try {
            // Converting the AP to a Table model can throw; the exception message becomes a level
            // 2 record and this table gets no further validation.
            table = tableAp.createDMO();
        } catch (Exception e) {
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(e.getMessage());
            validatorInfo.setLevel(2);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
            return;
        }
        // A null model is skipped silently, with no record.
        if (table == null) {
            return;
        }
        PDMValidator validator = new PDMValidator();
        validator.setNoModifiedErrorLevel(MessageType.Warn);
        List<PDMObject> tableList = new ArrayList<>();
        tableList.add(table);
        // The validator takes a list of PDMObject, so the single table is wrapped in a one-element
        // list.
        List<IValidateResult> list = validator.validate(tableList);
        List<ValidateResultItem> validate = new ArrayList<>();
        // Only results that are ValidateResult instances contribute items; other IValidateResult
        // types are ignored.
        for (IValidateResult iValidateResult : list) {
            if (iValidateResult instanceof ValidateResult) {
                validate.addAll(((ValidateResult) iValidateResult).getResultItems());
            }
        }
        for (ValidateResultItem item : validate) {
            // Info items produce no record; Warn maps to level 1 and every other type to level 2.
            // Example: one Warn item and one Error item yield two records, at levels 1 and 2.
            if (item.getMessageType() == MessageType.Info) {
                continue;
            }
            validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(item.getMessage());
            if (item.getMessageType() == MessageType.Warn) {
                validatorInfo.setLevel(1);
            } else {
                validatorInfo.setLevel(2);
            }
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }
    }

    /**
     * 列数据校验
     *
     * @param tableAp 表元数据AP
     */
    private void checkColumn(TableAp tableAp) {
        List<ColumnAp> columns = tableAp.getColumns();

        // An empty column list is reported at level 2; the loop below then does nothing.
        if (columns.isEmpty()) {
            String msg = String.format(loadKDString("Table：%s 字段不能为空。", "DataModelValidator_9", BOS_DATAMODEL_PLUGIN)
                    , tableAp.getTableName());
            DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(msg);
            validatorInfo.setLevel(2);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }
        // The size limit is checked independently: 81 columns give a level 1 record, 80 give none.
        if (columns.size() > 80) {
            String message = String.format(loadKDString("Table：%s 不应超过80个字段。", "DataModelValidator_0", BOS_DATAMODEL_PLUGIN)
                    , tableAp.getTableName());
            DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(message);
            validatorInfo.setLevel(1);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }
        for (ColumnAp columnAp : columns) {
            // Only DECIMAL, INT, BIGINT and SMALLINT columns are checked, compared by their
            // DataType value.
            if (columnAp.getColunmType() == DataType.DECIMAL.getValue()
                    || columnAp.getColunmType() == DataType.INT.getValue()
                    || columnAp.getColunmType() == DataType.BIGINT.getValue()
                    || columnAp.getColunmType() == DataType.SMALLINT.getValue()) {
                // A nullable numeric column yields a level 1 record whose name is the column's
                // name rather than the table's.
                if (!columnAp.isNotNull()) {
                    DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
                    validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
                    validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
                    validatorInfo.setValidatorNumber(tableAp.getKey());
                    validatorInfo.setValidatorName(columnAp.getName().getLocaleValue());
                    validatorInfo.setLevel(1);
                    String message;
                    // With no column default, the message also asks for a default value; otherwise
                    // it asks only for NOT NULL.
                    if (columnAp.getColumnDef() == null) {
                        message = String.format(loadKDString("Table: %s的列 %s数值类型应定义为 NOT NULL，并且必须指定默认值。",
                                "DataModelValidator_1", BOS_DATAMODEL_PLUGIN)
                                , tableAp.getTableName(), columnAp.getColumnName());
                    } else {
                        message = String.format(loadKDString("Table: %s的列 %s数值类型应定义为 NOT NULL。",
                                "DataModelValidator_2", BOS_DATAMODEL_PLUGIN), tableAp.getTableName(), columnAp.getColumnName());
                    }
                    validatorInfo.setResult(message);
                    pdmMetadata.getValidatorInfos().add(validatorInfo);
                }
            }
        }
    }

    /**
     * 索引数据校验
     *
     * @param tableAp 表元数据AP
     */
    private void checkIndex(TableAp tableAp) {
        // Index columns refer to table columns by id, so the columns are mapped by id; if an id
        // repeats, the last column wins.
        Map<String, ColumnAp> columnApMap = new HashMap<>();
        tableAp.getColumns().forEach(columnAp -> columnApMap.put(columnAp.getId(), columnAp));
        List<IndexAp> indexAps = tableAp.getIndexs();
        // No indexes and more than eight indexes are both level 1 findings; with none, the loop
        // below is skipped.
        if (indexAps.isEmpty()) {
            String message = String.format(loadKDString("Table：%s 未定义索引。", "DataModelValidator_3",
                    BOS_DATAMODEL_PLUGIN), tableAp.getTableName());
            DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(message);
            validatorInfo.setLevel(1);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }

        if (indexAps.size() > 8) {
            String message = String.format(loadKDString("Table：%s索引个数不应超过8个。",
                    "DataModelValidator_4", BOS_DATAMODEL_PLUGIN), tableAp.getTableName());
            DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(message);
            validatorInfo.setLevel(1);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }

        // Maps each column name to the first index that used it, shared across all indexes of the
        // table.
        Map<String, String> columnIndexMap = new HashMap<>(16);

        for (IndexAp indexAp : indexAps) {
            List<RefColumnAp> indexColumnAps = indexAp.getIndexColumnAps();
            // For each index, no columns or more than five columns are level 2 findings; an index
            // with six columns gives one record.
            if (indexColumnAps.isEmpty()) {
                String message = String.format(loadKDString("Table:%s 索引:%s 未定义列。", "DataModelValidator_5", BOS_DATAMODEL_PLUGIN)
                        , tableAp.getTableName(), indexAp.getIndexName());
                DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
                validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
                validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
                validatorInfo.setValidatorNumber(tableAp.getKey());
                validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
                validatorInfo.setResult(message);
                validatorInfo.setLevel(2);
                pdmMetadata.getValidatorInfos().add(validatorInfo);
            }
            if (indexColumnAps.size() > 5) {
                String message = String.format(loadKDString("Table:%s 索引:%s 定义的列不应超过5个。", "DataModelValidator_6", BOS_DATAMODEL_PLUGIN)
                        , tableAp.getTableName(), indexAp.getIndexName());
                DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
                validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
                validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
                validatorInfo.setValidatorNumber(tableAp.getKey());
                validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
                validatorInfo.setResult(message);
                validatorInfo.setLevel(2);
                pdmMetadata.getValidatorInfos().add(validatorInfo);
            }

            for (RefColumnAp refColumnAp : indexColumnAps) {
                // References whose id matches no column of this table are skipped without a
                // record.
                ColumnAp columnAp = columnApMap.get(refColumnAp.getRefId());
                if (columnAp == null) {
                    continue;
                }
                String indexName = columnIndexMap.get(columnAp.getColumnName());
                // A column already claimed by a different index yields a level 1 overlap warning
                // naming that first index. The map is not updated, so it keeps naming the first
                // index. Example: idx_a(c1, c2) then idx_b(c2) warns once, for c2 on idx_b. The
                // same column twice in one index matches its own index name and raises nothing.
                if (indexName != null && !indexName.equals(indexAp.getIndexName())) {
                    String message = String.format(loadKDString("Table：%s 索引:%s定义的列%s与索引%s定义列有重复，需确认是否合适。",
                            "DataModelValidator_7", BOS_DATAMODEL_PLUGIN)
                            , tableAp.getTableName(), indexAp.getIndexName(), columnAp.getColumnName(), indexName);
                    DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
                    validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
                    validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
                    validatorInfo.setValidatorNumber(tableAp.getKey());
                    validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
                    validatorInfo.setResult(message);
                    validatorInfo.setLevel(1);
                    pdmMetadata.getValidatorInfos().add(validatorInfo);
                } else {
                    columnIndexMap.put(columnAp.getColumnName(), indexAp.getIndexName());
                }
            }
        }
    }

    /**
     * 主键数据校验
     *
     * @param tableAp 表元数据AP
     */
    private void checkPrimary(TableAp tableAp) {
        PrimaryKeyAp primaryKey = tableAp.getPrimaryKey();
        // A missing primary key and a primary key with an empty column list get the same level 2
        // record.
        if (primaryKey == null || primaryKey.getPkColumnList().isEmpty()) {
            String msg = String.format(loadKDString("Table：%s 的主键未命名或主键未定义列。", "DataModelValidator_8",
                    BOS_DATAMODEL_PLUGIN), tableAp.getTableName());
            DataModelValidatorInfo validatorInfo = new DataModelValidatorInfo();
            validatorInfo.setDataModelNumber(pdmMetadata.getNumber());
            validatorInfo.setValidatorType(loadKDString("表", "DataModelValidator_13", BOS_DATAMODEL_PLUGIN));
            validatorInfo.setValidatorNumber(tableAp.getKey());
            validatorInfo.setValidatorName(tableAp.getName().getLocaleValue());
            validatorInfo.setResult(msg);
            validatorInfo.setLevel(2);
            pdmMetadata.getValidatorInfos().add(validatorInfo);
        }
    }
}
