/*
 * Stand-in for the platform's kd.bos.datamodel.pdm.model.PDMValidator: checks tables of the PDM model - names,
 * columns (at least one, unique names, a type, precision within length), indexes and the primary key (named, with
 * columns that exist in the table), one ValidateResult per object. A fault of an object that is not marked modified
 * comes at the level set with setNoModifiedErrorLevel (Error by default); a table counts as modified when it or
 * one of its columns, indexes or its key is marked.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.datamodel.model.validator.IValidateResult;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResult;

public class PDMValidator {
    private MessageType noModifiedErrorLevel = MessageType.Error;

    public void setNoModifiedErrorLevel(MessageType noModifiedErrorLevel) {
        this.noModifiedErrorLevel = noModifiedErrorLevel;
    }

    public List<IValidateResult> validate(List<PDMObject> objects) {
        List<IValidateResult> results = new ArrayList<>();
        for (PDMObject object : objects) {
            ValidateResult result = new ValidateResult();
            if (object instanceof Table) {
                validateTable((Table) object, result);
            }
            results.add(result);
        }
        return results;
    }

    private void validateTable(Table table, ValidateResult result) {
        boolean tableModified = isTableModified(table);
        String name = table.getNumber();
        if (isBlank(name)) {
            fault(result, tableModified, "表编码不能为空。");
        }
        if (table.getColumns().isEmpty()) {
            fault(result, tableModified, String.format("表%s未定义字段。", name));
        }
        Set<String> columnNames = new HashSet<>();
        for (Column column : table.getColumns()) {
            String colName = column.getNumber();
            if (isBlank(colName)) {
                fault(result, column.isModified(), String.format("表%s存在未命名的字段。", name));
                continue;
            }
            if (!columnNames.add(upper(colName))) {
                fault(result, column.isModified(), String.format("表%s的字段%s重复。", name, colName));
            }
            if (column.getDataType() == null) {
                fault(result, column.isModified(), String.format("表%s的字段%s未指定数据类型。", name, colName));
            } else if (column.getDataType() == DataType.DECIMAL && column.getLength() > 0
                    && column.getPrecision() > column.getLength()) {
                fault(result, column.isModified(), String.format("表%s的字段%s的精度%d不能大于长度%d。",
                        name, colName, column.getPrecision(), column.getLength()));
            }
        }
        Set<String> indexNames = new HashSet<>();
        for (Index index : table.getIndexes()) {
            String indexName = index.getNumber();
            if (isBlank(indexName)) {
                fault(result, index.isModified(), String.format("表%s存在未命名的索引。", name));
            } else if (!indexNames.add(upper(indexName))) {
                fault(result, index.isModified(), String.format("表%s的索引%s重复。", name, indexName));
            }
            checkColumns(result, index.isModified(), index.getColNumbers(), columnNames,
                    String.format("表%s的索引%s", name, indexName));
        }
        PrimaryKey pk = table.getPrimaryKey();
        if (pk == null) {
            fault(result, tableModified, String.format("表%s未定义主键。", name));
        } else {
            if (isBlank(pk.getNumber())) {
                fault(result, pk.isModified(), String.format("表%s的主键未命名。", name));
            }
            checkColumns(result, pk.isModified(), pk.getColNumbers(), columnNames,
                    String.format("表%s的主键%s", name, isBlank(pk.getNumber()) ? "" : pk.getNumber()));
        }
    }

    private void checkColumns(ValidateResult result, boolean modified, List<String> colNumbers,
                              Set<String> columnNames, String owner) {
        if (colNumbers.isEmpty()) {
            fault(result, modified, owner + "未定义列。");
        }
        for (String colNumber : colNumbers) {
            if (isBlank(colNumber) || !columnNames.contains(upper(colNumber))) {
                fault(result, modified, String.format("%s的列%s不在表的字段中。", owner, colNumber));
            }
        }
    }

    private boolean isTableModified(Table table) {
        if (table.isModified() || (table.getPrimaryKey() != null && table.getPrimaryKey().isModified())) {
            return true;
        }
        for (Column column : table.getColumns()) {
            if (column.isModified()) {
                return true;
            }
        }
        for (Index index : table.getIndexes()) {
            if (index.isModified()) {
                return true;
            }
        }
        return false;
    }

    private void fault(ValidateResult result, boolean modified, String message) {
        result.addItem(modified ? MessageType.Error : noModifiedErrorLevel, message);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String upper(String s) {
        return s.toUpperCase(Locale.ENGLISH);
    }
}
