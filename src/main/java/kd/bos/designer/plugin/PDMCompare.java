/*
 * Turns two versions of a PDM data model into SQL script text that moves a database from the old
 * structure to the current one. The public compare clears the previous run's output, loads a
 * table- and column-rename dictionary, and walks the current model's packages. compareObj matches
 * each package's tables against the old package. The private table compare emits rename,
 * alter-column, add-column, index and primary-key statements or notices. Scripts are gathered per
 * package in result, and warning lines go to sbDropLog. The rename dictionary is static and read
 * from XML only once; result and sbDropLog are rebuilt by each public compare call.
 */
package kd.bos.designer.plugin;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

class PDMCompare {
    private static Log logger = LogFactory.getLog(PDMCompare.class);
    /**
     * 是否生成脚本警告日志。
     */
    public boolean generateAlertLog;
    /**
     * 脚本比对中的警告信息。
     */
    private StringBuilder sbDropLog = new StringBuilder();
    /**
     * 对象字典缓存。
     */
    private static Map<String, ModifyObjectNameEntity> dictMap = null;
    /**
     * Package key mapped to a map of script file name to script text; a package appears only if at
     * least one script or log was produced for it.
     */
    private Map<String, Map<String, String>> result = new HashMap<>(8);
    /**
     * When true, tables that exist only in the old model get a real DROP TABLE; otherwise a
     * placeholder line is written in their place.
     */
    private boolean isOutDropSql;

    public Map<String, Map<String, String>> getResult() {
        return result;
    }

    /**
     * Called at the start of each public compare so getResult and getSbDropLog reflect only the
     * latest run.
     */
    private void reset() {
        result.clear();
        sbDropLog = new StringBuilder();
    }

    public void setOutDropSql(boolean isOutDropSql) {
        this.isOutDropSql = isOutDropSql;
    }

    public boolean isGenerateAlertLog() {
        return generateAlertLog;
    }

    /**
     * Holds the warning lines of every package from the last compare, while result holds only each
     * package's own slice.
     */
    public String getSbDropLog() {
        return sbDropLog.toString();
    }

    public void setGenerateAlertLog(boolean generateAlertLog) {
        this.generateAlertLog = generateAlertLog;
    }

    /**
     * 比较两个PDM模型，生成表结构创建脚本和约束、索引创建脚本。
     * 返回表结构有变化。
     */
    public boolean compare(PDMEntityMetadata currObj, PDMEntityMetadata oldObj)
            throws Exception {
        reset();
        // Renames apply only to packages present in both models; new packages are compared with an
        // empty dictionary.
        Map<String, ModifyObjectNameEntity> dict = getModifyObjectName();
        return compare(currObj, oldObj, dict);
    }

    /**
     * @return 需修改名称的表字典集合。
     */
    private static Map<String, ModifyObjectNameEntity> getModifyObjectName()
            throws Exception {
        // Lazy load: the XML is parsed on the first call only, and later calls return the same
        // map.
        if (dictMap == null) {
            dictMap = getModifyObjectNameFromXml();
        }
        return dictMap;
    }

    /**
     * @return 取修改表名与字段名的字典定义，键为新表名、字段名。
     */
    private static Map<String, ModifyObjectNameEntity> getModifyObjectNameFromXml()
            throws DocumentException {
        // Builds the rename dictionary from ModifyObjectNameList.xml at the classpath root. Each
        // TableName element's key attribute (new name) and value attribute (old name) become an
        // entity. Its ColumnName children add pairs of new and old column names. compareObj looks
        // tables up by upper-cased name, so the keys must be upper case to ever match.
        Map<String, ModifyObjectNameEntity> dict = new HashMap<>();
        SAXReader saxReader = new SAXReader();
        URL url = PDMCompare.class
                .getResource("/ModifyObjectNameList.xml");
        // The path is used only for the log line below; the read itself uses the URL.
        String path = (url == null ? "" : url.getPath());
        logger.info("ModifyObjectNameList path: " + path);
        Document document = saxReader.read(url);
        Element rootElement = document.getRootElement();
        List<Element> tableNames = rootElement.elements(new QName("TableName"));
        if (tableNames != null) {
            // 循环处理每一张表
            for (Element tableEl : tableNames) {
                // Each TableName and ColumnName element needs both key and value attributes,
                // because getText is called on them directly.
                String tableName = tableEl.attribute("key").getText();
                String oldTableName = tableEl.attribute("value").getText();
                ModifyObjectNameEntity entity = new ModifyObjectNameEntity(
                        tableName);
                entity.setOldTableName(oldTableName);
                // 取新字段名和旧字段名
                List<Element> columnNames = tableEl
                        .elements(new QName("ColumnName"));
                if (columnNames != null) {
                    for (Element elCol : columnNames) {
                        String colName = elCol.attribute("key").getText();
                        String oldColName = elCol.attribute("value").getText();
                        entity.add(colName, oldColName);
                    }
                }
                // A repeated table key replaces the earlier entry.
                dict.put(tableName, entity);
            }
        }
        return dict;
    }

    /**
     * @param currObj 当前 metadata
     * @param oldObj  历史 metadata
     * @return 表结构与历史版本有差异时返回 true，否则返回 false。
     * @throws Exception 处理过程中出现的异常
     */
    private boolean compare(PDMEntityMetadata currObj, PDMEntityMetadata oldObj,
                            Map<String, ModifyObjectNameEntity> dict) throws Exception {

        // Runs compareObj for each package of the current model, matched to the old model by
        // package key. Packages that exist only in the old model are never visited. Any exception
        // is logged and rethrown, which stops the remaining packages. The progress text built in
        // log only goes to the info log.
        boolean isDifferent = false;
        StringBuilder log = new StringBuilder();
        // Opening line of the progress log, naming the bizapp ids of both models.
        log.append(String.format("\u6a21\u578b%s\u548c\u6a21\u578b%s\u6bd4\u8f83\uff0c\u7b26\u5408\u6821\u9a8c\u7684\u6a21\u578b\uff1a",
                currObj.getBizappId(), oldObj.getBizappId()));
        appendLn(log);

        Map<String, DMPackageAp> oldPkgMap = toPkgDictMap(oldObj.getPackageAps());
        for (DMPackageAp currPkg : currObj.getPackageAps()) {
            try {
                log.append(String.format("%s \u5f00\u59cb\u751f\u6210\u6bd4\u8f83\u5dee\u91cf...", currPkg.getKey()));
                appendLn(log);

                DMPackageAp modifyObj = oldPkgMap.get(currPkg.getKey());
                if (modifyObj != null) {
                    if (compareObj(currPkg, modifyObj, dict)) {
                        isDifferent = true;
                    }
                } else {
                    // 新增的包新增所有表和字段
                    DMPackageAp oldPkg = new DMPackageAp();
                    oldPkg.setKey(currPkg.getKey());
                    compareObj(currPkg, oldPkg, new HashMap<String, ModifyObjectNameEntity>(6));
                    isDifferent = true;
                }

            } catch (Exception e) {
                log.append(String.format("model name : %s, error:%s", currPkg.getKey(), e.getMessage()));
                logger.error("model name : {}", currPkg.getKey(), e);
                throw e;
            }

        }
        logger.info("scriptcompare.log: {}", log);
        return isDifferent;
    }

    /**
     * Compares the tables of one package and stores that package's scripts in result under its
     * key. Returns true if any table was created, changed or left over from the old model.
     */
    private boolean compareObj(DMPackageAp currObj, DMPackageAp oldObj,
                               Map<String, ModifyObjectNameEntity> dict) throws Exception {
        boolean isDifferent = false;
        // Marks where this package's warnings start in the shared sbDropLog, so only its own lines
        // go into its log file.
        int dropLogStart = sbDropLog.length();

        StringBuilder strAlterTableScript = new StringBuilder();
        StringBuilder strAlterConstraintScript = new StringBuilder();

        // Old tables are keyed by upper-cased name; each match is removed, so whatever is left
        // afterwards exists only in the old model.
        Map<String, TableAp> dictDropTabs = toTabDictMap(oldObj.getTableAps());

        for (TableAp tab : currObj.getTableAps()) {

            String tableName = tab.getTableName().toUpperCase(Locale.ENGLISH);
            ModifyObjectNameEntity modifyObj = dict.get(tableName);
            // key -> 新字段名，value -> 旧字段名
            Map<String, String> dictModifyColumns = new HashMap<>(8);
            if (modifyObj != null) {
                // 表名需要修改
                if (StringUtils.isNotEmpty(modifyObj.getOldTableName())
                        && modifyObj.isModifyTableName()) {
                    tableName = modifyObj.oldTableName;
                }
                dictModifyColumns = modifyObj.getColumns();
            }

            TableAp oldTable = dictDropTabs.get(tableName);
            if (oldTable != null) {
                dictDropTabs.remove(tableName);
                // The table compare returns true when nothing changed, hence the negation.
                if (!compare(tab, oldTable, strAlterTableScript,
                        strAlterConstraintScript, dictModifyColumns)) {
                    isDifferent = true;
                }
            } else {
                // A table with no old counterpart gets its full create SQL, and its constraint and
                // index SQL goes to the separate constraint script.
                strAlterTableScript.append(tab.generateCreateSQL());
                appendLn(strAlterTableScript);

                String constraintSQL = tab.generateConstraintSQL();
                if (StringUtils.isNotEmpty(constraintSQL)) {
                    strAlterConstraintScript.append(constraintSQL);
                    appendLn(strAlterConstraintScript);
                }
                String indexSQL = tab.generateIndexSQL();
                if (StringUtils.isNotEmpty(indexSQL)) {
                    strAlterConstraintScript.append(indexSQL);
                    appendLn(strAlterConstraintScript);
                }
                isDifferent = true;
            }
        }

        // Old-only tables always count as a difference, whether a DROP or a placeholder is
        // written.
        for (TableAp tab : dictDropTabs.values()) {
            if (isOutDropSql) {
                strAlterTableScript.append("DROP TABLE ")
                        .append(tab.getTableName()).append(";");
            } else {
                strAlterTableScript.append(" --- drop TABLE --------- \u4e0d\u5141\u8bb8\u5220\u9664\u8868")
                        .append(tab.getTableName())
                        .append("\uff0c\u8bf7\u6062\u590dpdm ------------------- ");
            }
            appendLn(strAlterTableScript);
            isDifferent = true;
        }
        String mod = currObj.getKey();
        // Both file names share one millisecond timestamp, so the table and constraint scripts of
        // a package pair up; different packages may get different stamps.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String date = dateFormat.format(new Date());
        String key = "kd_1.5.0_" + date;
        Map<String, String> map = new HashMap<>(8);
        // Whitespace-only scripts are not stored.
        if (StringUtils.isNotBlank(strAlterTableScript.toString())) {
            map.put(key + "_table.sql", strAlterTableScript.toString());
        }
        if (StringUtils.isNotBlank(strAlterConstraintScript.toString())) {
            map.put(key + "_constraint.sql", strAlterConstraintScript.toString());
        }
        // The log file is added only when alert logging is on and this package added lines after
        // dropLogStart.
        if (generateAlertLog && sbDropLog.length() > dropLogStart) {
            map.put("kd" + mod + "scriptalert.log", sbDropLog.substring(dropLogStart));
        }
        if (!map.isEmpty()) {
            result.put(mod, map);
        }
        return isDifferent;
    }

    /**
     * 比较两个Tab。
     *
     * @param currTab                 目标表
     * @param oldTab                  参照表
     * @param strAlterTableScript
     * @param strAlterConstraintScript
     * @param dictModifyColumns       已修改了的字段名（键为新字段名，值为旧字段名）。
     * @return 表结构与历史版本无差异时返回 true，否则返回 false
     */
    private boolean compare(TableAp currTab, TableAp oldTab,
                            StringBuilder strAlterTableScript, StringBuilder strAlterConstraintScript,
                            Map<String, String> dictModifyColumns) throws Exception {

        // Only table renames, column renames, changed columns, added columns and new or changed
        // indexes set these flags. Primary-key notices and dropped-column placeholders add text
        // without setting them. The method returns true only when neither flag is set.
        boolean isAdd = false;
        boolean isAlter = false;

        // Names differ only when compareObj looked the old table up through the rename dictionary;
        // the procedure receives the old name twice, then the new name.
        if (!currTab.getTableName().equalsIgnoreCase(oldTab.getTableName())) {
            strAlterTableScript.append(String.format("exec p_ModifyObjectName '%s', '%s', '%s', 'OBJECT', '';\r\n ",
                    oldTab.getTableName(),
                    oldTab.getTableName(),
                    currTab.getTableName()
            ));
            appendLn(strAlterTableScript);
            isAlter = true;
        }

        // Old columns keyed by exact column name; matches are removed, and leftovers end up as
        // drop placeholders at the end.
        Map<String, ColumnAp> dictDrop = toColumnDictMap(oldTab.getColumns());
        Map<String, ColumnAp> dictAdd = new HashMap<>();

        for (ColumnAp col : currTab.getColumns()) {
            // The rename map is keyed by the current (new) column name and gives the old name. The
            // old name is then used to find the old column, so a renamed column is also compared
            // for other changes.
            String colName = dictModifyColumns.get(col.getColumnName());
            if (colName != null) {
                // 字段名已修改，修改字段名称
                strAlterTableScript.append(
                        String.format("exec p_ModifyObjectName '%s', '%s', '%s', 'COLUMN', '%s';\r\n ",
                                currTab.getTableName(),
                                colName,
                                col.getColumnName(),
                                ColumnAp
                                        .columnPropertyScript(
                                                DataType
                                                        .valueOf(col.getColunmType())
                                                        .name(),
                                                col.getColumnLength(),
                                                col.getColumnPrecision(),
                                                !col.isNotNull(), col.getColumnDef())));
                appendLn(strAlterTableScript);
                isAlter = true;
            } else {
                colName = col.getColumnName();
            }

            ColumnAp objCol = dictDrop.get(colName);
            // New columns are only collected here; their ADD statements are written after the
            // index work.
            if (objCol == null) // 新字段
            {
                dictAdd.put(colName, col);
                continue;
            }
            dictDrop.remove(colName);

            // Only columns that differ by ColumnAp.equals produce an alter statement, and only if
            // some flag position ends up as 1.
            if (!col.equals(objCol)) {

                isAlter = true;

                String modifyFlags = "";
                String isNull = "";

                String colDef = "";
                // A null or empty default becomes the literal NULL, and single quotes are doubled
                // for the SQL string. Example: default 'x' becomes ''x''.
                colDef = col.getColumnDef() == null ? "NULL" : String
                        .valueOf(col.getColumnDef());
                if ("".equals(colDef)) {
                    colDef = "NULL";
                }
                // 默认值中的单引号需转义
                colDef = colDef.replace("'", "''");

                isNull = !col.isNotNull() ? "NULL" : "NOT NULL";

                // 数据类型发生变化
                if (col.getColunmType() != objCol.getColunmType()) {
                    modifyFlags = "1111";
                } else {
                    modifyFlags = "00";
                    // 长度或精度发生变化
                    if (col.getColumnLength() != objCol.getColumnLength()
                            || col.getColumnPrecision() != objCol.getColumnPrecision()) {
                        modifyFlags = "01";
                    }

                    // 可否为空发生变化
                    if (col.isNotNull() != objCol.isNotNull()) {
                        // A nullability change on a primary-key column is refused: a notice goes
                        // to the constraint script and its digit stays 0.
                        if (enablePrimaryColumnModify(currTab, col)) {
                            modifyFlags = modifyFlags + "1";
                        } else {
                            strAlterConstraintScript
                                    .append(String
                                            .format("/*\u8868%s\u7684\u4e3b\u952e\u5217%s\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u5982\u679c\u8be5\u8868\u8fd8\u672a\u53d1\u5e03\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u53d8\u66f4\u57fa\u51c6\u6a21\u578b\u91cd\u65b0\u751f\u6210\u8868\u7ed3\u6784\u3002*/",
                                                    currTab.getTableName(),
                                                    col.getColumnName()));
                            appendLn(strAlterConstraintScript);
                            modifyFlags = modifyFlags + "0";
                        }
                    } else {
                        modifyFlags = modifyFlags + "0";
                    }
                    // 字段默认值发生变化
                    if ((col.getColumnDef() == null)
                            && objCol.getColumnDef() != null) {
                        if (enablePrimaryColumnModify(currTab, col)) {
                            modifyFlags = modifyFlags + "1";
                        } else {
                            strAlterConstraintScript
                                    .append(String
                                            .format("/*\u8868%s\u7684\u4e3b\u952e\u5217%s\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u5982\u679c\u8be5\u8868\u8fd8\u672a\u53d1\u5e03\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u53d8\u66f4\u57fa\u51c6\u6a21\u578b\u91cd\u65b0\u751f\u6210\u8868\u7ed3\u6784\u3002*/",
                                                    currTab.getTableName(),
                                                    col.getColumnName()));
                            appendLn(strAlterConstraintScript);
                            modifyFlags = modifyFlags + "0";
                        }

                    } else if (((col.getColumnDef() != null) && (objCol
                            .getColumnDef() == null))
                            || ((col.getColumnDef() != null)
                            && (objCol.getColumnDef() != null) && (!col
                            .getColumnDef().equals(objCol.getColumnDef())))) {
                        if (enablePrimaryColumnModify(currTab, col)) {
                            modifyFlags = modifyFlags + "1";
                        } else {
                            strAlterConstraintScript
                                    .append(String
                                            .format("/*\u8868%s\u7684\u4e3b\u952e\u5217%s\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u5982\u679c\u8be5\u8868\u8fd8\u672a\u53d1\u5e03\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u53d8\u66f4\u57fa\u51c6\u6a21\u578b\u91cd\u65b0\u751f\u6210\u8868\u7ed3\u6784\u3002*/",
                                                    currTab.getTableName(),
                                                    col.getColumnName()));
                            appendLn(strAlterConstraintScript);
                            modifyFlags = modifyFlags + "0";
                        }
                    } else {
                        modifyFlags = modifyFlags + "0";
                    }
                }

                // 0000 means equals found a difference that none of the four digits covers, so no
                // statement is written.
                if (StringUtils.isNotEmpty(modifyFlags) && !"0000".equals(modifyFlags)) {
                    // The type text is built as nullable with no default; real nullability and the
                    // escaped default are passed as separate arguments with the flags.
                    strAlterTableScript.append(String.format(
                            " EXEC p_AlterColumn '%s', '%s', '%s', '%s', '%s', '%s';\r\n",
                            currTab.getTableName(), col.getColumnName(),
                            ColumnAp.columnPropertyScript(DataType.valueOf(
                                    col.getColunmType()).name(), col
                                    .getColumnLength(), col.getColumnPrecision(),
                                    true, null), isNull, modifyFlags, colDef));
                    appendLn(strAlterTableScript);

                    // Only type changes (flags starting with 1) are logged, as a line with the old
                    // and new type, size, nullability and default.
                    if (generateAlertLog && modifyFlags.startsWith("1")) {
                        String oldColDef = objCol.getColumnDef() == null ? "NULL"
                                : String.valueOf(objCol.getColumnDef());
                        if ("".equals(oldColDef)) {
                            oldColDef = "NULL";
                        }
                        oldColDef = oldColDef.replace("'", "''");
                        sbDropLog
                                .append("alter column        ")
                                .append(currTab.getTableName())
                                .append("        ")
                                .append(objCol.getColumnName())
                                .append("        ")
                                .append(objCol.getColunmType())
                                .append("(")
                                .append(objCol.getColumnLength())
                                .append(",")
                                .append(objCol.getColumnPrecision())
                                .append(")  ")
                                .append(!objCol.isNotNull() ? "NULL" : "NOT NULL")
                                .append(" (").append(oldColDef).append(")")
                                .append("        ").append(col.getColumnName())
                                .append("        ").append(col.getColunmType())
                                .append("(").append(col.getColumnLength()).append(",")
                                .append(col.getColumnPrecision()).append(")  ")
                                .append(isNull).append(" (").append(colDef).append(")");
                        appendLn(sbDropLog);
                    }
                }
            }
        }

        // A missing primary key object aborts the whole compare with an exception.
        if (currTab.getPrimaryKey() == null) {
            throw new Exception(String.format("\u8868%s\u7684\u4e3b\u952e\u672a\u547d\u540d\u6216\u4e3b\u952e\u672a\u5b9a\u4e49\u5217\u3002",
                    currTab.getTableName()));
        } else if (StringUtils.isEmpty(currTab.getPrimaryKey().getPk())
                || currTab.getPrimaryKey().getPkColumnList().isEmpty()) {
            // An unnamed or column-less key is an error only if the old table had a full key;
            // otherwise a note goes to sbDropLog even when alert logging is off.
            if (!StringUtils.isEmpty(oldTab.getPrimaryKey().getPk())
                    && !oldTab.getPrimaryKey().getPkColumnList().isEmpty()) {
                throw new Exception(
                        String.format("\u8868%s\u7684\u4e3b\u952e\u672a\u547d\u540d\u6216\u4e3b\u952e\u672a\u5b9a\u4e49\u5217\uff0c\u5e94\u5728\u6a21\u578b\u751f\u6210\u811a\u672c\u65f6\u68c0\u6d4b\uff0c\u6b64\u5904\u4e0d\u5e94\u8be5\u51fa\u73b0\u3002",
                                currTab.getTableName()));
            } else {
                sbDropLog.append(String
                        .format("--\u8868%s\u7684\u4e3b\u952e\u672a\u547d\u540d\u6216\u4e3b\u952e\u672a\u5b9a\u4e49\u5217\uff0c\u5e94\u5728\u4e0a\u4e2a\u7248\u672c\u6a21\u578b\u751f\u6210\u811a\u672c\u65f6\u68c0\u6d4b\u5e76\u4fee\u6539\uff0c\u6b64\u5904\u4e0d\u5e94\u8be5\u51fa\u73b0\uff08\u4e0a\u4e2a\u7248\u672c\u672a\u68c0\u6d4b\u6216\u672a\u4fee\u6539\uff09\u3002",
                                currTab.getTableName()));
                appendLn(sbDropLog);
            }
        }
        // Key columns are stored as column ids; getRefColumn turns them into column names, in key
        // order, for the notice text.
        List<RefColumnAp> currPkColumnList = currTab.getPrimaryKey().getPkColumnList();
        List<String> currpkColumnNamesList = new ArrayList(currPkColumnList.size());
        for(RefColumnAp refColumnAp : currPkColumnList) {
            currpkColumnNamesList.add(refColumnAp.getRefId());
        }
        currpkColumnNamesList = getRefColumn(currTab, currpkColumnNamesList);
        String colnames = StringUtils.join(currpkColumnNamesList.toArray(), ",");

        // A changed primary key is reported only as a notice in the constraint script; no
        // statement is emitted and no flag is set.
        if (currTab.getPrimaryKey().equals(oldTab.getPrimaryKey()) == false) {
            strAlterConstraintScript
                    .append(String
                            .format("/*\u8868%s\u7684\u4e3b\u952e\u5217%s\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u5982\u679c\u8be5\u8868\u8fd8\u672a\u53d1\u5e03\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u53d8\u66f4\u57fa\u51c6\u6a21\u578b\u91cd\u65b0\u751f\u6210\u8868\u7ed3\u6784\u3002*/",
                                    currTab.getTableName(), colnames));
            appendLn(strAlterConstraintScript);
        }

        // When alert logging is on, one primary-key line is written for every matched table,
        // changed or not. It ends with two booleans: whether the key names and the column lists
        // are equal.
        if (generateAlertLog) {

            String sCurrColNames;
            String sOldColNames;
            List<RefColumnAp> oldPkColumnList = oldTab.getPrimaryKey().getPkColumnList();
            List<String> oldpkColumnNamesList = new ArrayList(oldPkColumnList.size());

            for(RefColumnAp refColumnAp : oldPkColumnList) {
                oldpkColumnNamesList.add(refColumnAp.getRefId());
            }
            oldpkColumnNamesList = getRefColumn(oldTab, oldpkColumnNamesList);

            sCurrColNames = StringUtils.join(currpkColumnNamesList, ",");
            sOldColNames = StringUtils.join(oldpkColumnNamesList, ",");

            // This line uses the table's getName, not getTableName as the other log lines do.
            sbDropLog.append("alter pk").append("        ")
                    .append(currTab.getName()).append("        ")
                    .append(oldTab.getPrimaryKey().getPk()).append("        ")
                    .append(sOldColNames).append("        ")
                    .append(currTab.getPrimaryKey().getPk()).append("        ")
                    .append(sCurrColNames).append("        ")
                    .append(currTab.getPrimaryKey().getPk().equals(oldTab.getPrimaryKey().getPk())).append("        ")
                    .append(sCurrColNames.equals(sOldColNames));
            appendLn(sbDropLog);
        }

        List<IndexAp> listAddIndexes = new ArrayList(8);

        // Indexes are matched by exact name. A changed index is dropped and re-added, a new one is
        // added, and an old-only one is dropped.
        Map<String, IndexAp> dictDropIndexes = toIndexDictMap(oldTab.getIndexs());

        for (IndexAp idx : currTab.getIndexs()) {
            if (dictDropIndexes.containsKey(idx.getIndexName())) {
                IndexAp oldInd = dictDropIndexes.get(idx.getIndexName());
                if (!idx.equals(oldInd)) {
                    isAlter = true;
                    strAlterConstraintScript.append(oldTab
                            .generateDropIndex(idx.getIndexName()));
                    appendLn(strAlterConstraintScript);
                    listAddIndexes.add(idx);
                }
                dictDropIndexes.remove(idx.getIndexName());
            } else {
                isAdd = true;
                listAddIndexes.add(idx);
            }
        }
        // All drops are written before any create, so a changed index is dropped before its new
        // definition is added.
        for (IndexAp idx : dictDropIndexes.values()) {
            strAlterConstraintScript.append(oldTab.generateDropIndex(idx
                    .getIndexName()));
            appendLn(strAlterConstraintScript);
        }
        for (IndexAp idx : listAddIndexes) {
            strAlterConstraintScript.append(idx.getIndexSQL(currTab));
            appendLn(strAlterConstraintScript);
        }

        // Added columns go to the table script, while index statements go to the constraint
        // script.
        if (dictAdd.isEmpty() == false) {
            isAdd = true;
            for (ColumnAp item : dictAdd.values()) {
                strAlterTableScript.append(currTab.getAddColumnsSQL(item));
                appendLn(strAlterTableScript);
            }
        }

        // Dropped columns only get a placeholder line; no flag is set, so they alone do not mark
        // the table as changed.
        for (ColumnAp item : dictDrop.values()) {
            strAlterTableScript
                    .append(" --- drop column --------- \u4e0d\u5141\u8bb8\u5220\u9664\u8868")
                    .append(currTab.getTableName()).append("\u7684\u5b57\u6bb5")
                    .append(item.getColumnName()).append("\uff0c\u8bf7\u6062\u590dpdm\u4e2d\u7684\u5b57\u6bb5 ------------------- ");
            appendLn(strAlterTableScript);
        }
        return !(isAdd || isAlter);

    }

    /**
     * Maps column ids to column names through the table's own columns and keeps the order of
     * refId. Ids with no column or a blank name are skipped. Example: ids [a, b] where only a→FID
     * exists gives [FID].
     */
    private List<String> getRefColumn(TableAp tableAp, List<String> refId) {
        // 得到的字段名
        List<String> columns = new ArrayList<>(refId.size());
        // 初始化pdm的字段名map
        Map<String, String> columnMap = new HashMap<>(refId.size());
        tableAp.getColumns().forEach(columnAp -> {
            columnMap.put(columnAp.getId(), columnAp.getColumnName());
        });

        for (String columnId : refId) {
            String columnName = columnMap.get(columnId);
            if (StringUtils.isNotBlank(columnName)) columns.add(columnName);
        }
        return columns;
    }

    /**
     * Keys are exact-case column names, and a repeated name keeps the last column.
     */
    private Map<String, ColumnAp> toColumnDictMap(List<ColumnAp> list) {
        Map<String, ColumnAp> dict = new HashMap<>(list.size());
        for (ColumnAp columnAp : list) {
            dict.put(columnAp.getColumnName(), columnAp);
        }
        return dict;
    }

    private Map<String, IndexAp> toIndexDictMap(List<IndexAp> list) {
        Map<String, IndexAp> dict = new HashMap<>(list.size());
        for (IndexAp indexAp : list) {
            dict.put(indexAp.getIndexName(), indexAp);
        }
        return dict;
    }

    /**
     * Upper-cased keys so current and old table names match regardless of case.
     */
    private Map<String, TableAp> toTabDictMap(List<TableAp> list) {
        Map<String, TableAp> dict = new HashMap<>(list.size());
        for (TableAp tableAp : list) {
            dict.put(tableAp.getTableName().toUpperCase(Locale.ENGLISH), tableAp);
        }
        return dict;
    }

    /**
     * Keyed by package key; a repeated key keeps the last package.
     */
    private Map<String, DMPackageAp> toPkgDictMap(List<DMPackageAp> list) {
        Map<String, DMPackageAp> dict = new HashMap<>(list.size());
        for (DMPackageAp packageAp : list) {
            dict.put(packageAp.getKey(), packageAp);
        }
        return dict;
    }

    /**
     * 判断表的主键列是否可修改。
     */
    private boolean enablePrimaryColumnModify(TableAp currTab, ColumnAp col) {
        // 主键列引用的是字段id
        for (RefColumnAp refColumnAp : currTab.getPrimaryKey().getPkColumnList()) {
            // Returns false when the column's id is one of the key's referenced ids. A column with
            // a null id is always treated as modifiable.
            if (col.getId() != null && col.getId().equals(refColumnAp.getRefId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 换行。
     */
    private void appendLn(StringBuilder stringBuilder) {
        // Only \n is appended, while some formatted statements already end in \r\n, so scripts can
        // mix line endings.
        stringBuilder.append("\n");
    }

    /**
     * 需修改名称的表实体类。
     */
    static class ModifyObjectNameEntity {
        /**
         * New table name, the key of the dictionary entry.
         */
        private String tableName;
        /**
         * Name the table has in the old model, from the value attribute.
         */
        private String oldTableName;
        /**
         * New column name mapped to old column name.
         */
        private Map<String, String> columns;

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getOldTableName() {
            return oldTableName;
        }

        public void setOldTableName(String oldTableName) {
            this.oldTableName = oldTableName;
        }

        public Map<String, String> getColumns() {
            return columns;
        }

        public void setColumns(Map<String, String> columns) {
            this.columns = columns;
        }

        ModifyObjectNameEntity(String tableName) {
            this.tableName = tableName;
            columns = new HashMap<>(6);
        }

        /**
         * @return 是否需要修改表名称
         */
        public boolean isModifyTableName() {
            // True when the old name differs from the new one, ignoring case, so compareObj looks
            // the old table up under the old name.
            return !StringUtils.equalsIgnoreCase(tableName, oldTableName);
        }

        public void add(String columnName, String oldColumnName) {
            columns.put(columnName, oldColumnName);
        }
    }
}
