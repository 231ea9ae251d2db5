/*
 * Compares a current physical data model with a baseline and builds a tree of differences, then
 * can merge a chosen tree onto another model. compare walks the tables, then each table's columns,
 * indexes and primary key, and emits nodes colored green for added, red for removed and orange for
 * changed, each with property rows listing baseline and current values. Node ids follow a fixed
 * scheme: table nodes use the table number, group nodes add a suffix, and leaf nodes join table,
 * object number and type with "$$". merge reads that same scheme and those colors and copies
 * objects out of the current model into the new one, so it expects a tree that compare built from
 * the same current model.
 */
package kd.bos.designer.plugin.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Default;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.entity.tree.TreeNode;

/**
 * @description: 数据模型比较实现类
 */
public class DataModelCompareImpl implements DataModelCompare {


    /**
     * Group node ids are the table number plus one of the first three suffixes, which the merge
     * methods detect with endsWith. SEPARATOR joins leaf ids, and SEPARATOR_REGEX escapes it
     * because "$" is a regex anchor in String.split. The last four strings are the node type
     * values that getType returns.
     */
    private static final String COLUMNS = "_columns", INDEXS = "_indexs", PRIMARY = "_primary", SEPARATOR = "$$",
            SEPARATOR_REGEX = "\\$\\$", COLUMN = "column", INDEX = "index", PRIMARY_KEY = "primary", TABLE = "table";
    /**
     * Colors double as change kinds. merge tells add, remove and edit apart only by comparing a
     * node's color with these strings, so changing a value changes both the display and the merge
     * behavior.
     */
    private static final String NODE_COLOR_ADD = "#1BA854", NODE_COLOR_REMOVE = "#FB2323", NODE_COLOR_EDIT = "#FF991C";
    /**
     * Keys of each property row in a node's data list: the property label, the baseline value and
     * the current value. Added objects get an empty baseline value.
     */
    private static final String PROPERTY_KEY = "propertykey", BASE_VALUE = "basevalue", CURR_VALUE = "currvalue";
    /**
     * Resource project name passed to ResManager.loadKDString when the localized group labels are
     * loaded.
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    @Override
    public TreeNode compare(PDModel currentDataModel, PDModel baseDataModel) {

        // Both models pass through the same PDModelUtil call before their numbers are used as map
        // keys below.
        PDModelUtil.setNumber2UpCase(baseDataModel);
        PDModelUtil.setNumber2UpCase(currentDataModel);
        //构建树形节点
        TreeNode rootNode = new TreeNode("", currentDataModel.getNumber(), currentDataModel.getName());

        //构建基线字典表和返回集合
        Map<String, Table> oldTabMap = new HashMap<>(20);
        // Baseline tables are indexed by number and removed as they are matched, so whatever
        // remains after the loop exists only in the baseline.
        for (Table oldTable : baseDataModel.getTables()) {
            oldTabMap.put(oldTable.getNumber(), oldTable);
        }

        //数据比较填充结果集合返回
        for (Table table : currentDataModel.getTables()) {
            // Tables are matched purely by number, so a renamed table shows up as one green and
            // one red table node.
            String tableNumber = table.getNumber();
            Table oldTable = oldTabMap.get(tableNumber);
            TreeNode treeNode;
            // A matched table is dropped from the map so it is not later reported as removed, then
            // it is compared member by member.
            if (oldTable != null) {//表级别比较
                oldTabMap.remove(tableNumber);
                treeNode = compareTable(table, oldTable, currentDataModel);
            } else {//新增表
                treeNode = addTable(table, currentDataModel);
            }
            // A table node is kept only if it has a group child. An unchanged table yields an
            // orange node with no children and is left out, as is an added table with no columns,
            // indexes or primary key.
            if (!treeNode.getChildren().isEmpty()) {
                rootNode.addChild(treeNode);
            }
        }
        //将旧模型多的表标记为删除
        for (Table table : oldTabMap.values()) {
            // Baseline-only tables hang directly under the root. With a null table argument,
            // buildNode uses the bare table number as the id, and the node carries no property
            // rows.
            buildNode(null, rootNode, table, NODE_COLOR_REMOVE, null);
        }
        return rootNode;


    }

    /**
     * 合并模型
     *
     * @param treeNode  比较结果
     * @param currModel 当前模型
     * @param newModel  合并结果集合
     */
    @Override
    public void merge(TreeNode treeNode, PDModel currModel, PDModel newModel) {

        // Current tables keyed by number are the source of the objects to copy. LinkedHashMap
        // keeps the model order.
        Map<String, Table> currTableMap = new LinkedHashMap<>(currModel.getTables().size());
        for (Table table : currModel.getTables()) {
            currTableMap.put(table.getNumber(), table);
        }

        // Tables already in the target model, keyed by number, so that edited tables are changed
        // in place.
        Map<String, Table> newTableMap = new LinkedHashMap<>(newModel.getTables().size());
        for (Table table : newModel.getTables()) {
            newTableMap.put(table.getNumber(), table);
        }

        // Only direct root children of type "table" are handled. Green ones become new tables and
        // orange ones are edited; red baseline-only table nodes leave newModel unchanged here.
        for (TreeNode node : treeNode.getChildren()) {
            if (TABLE.equals(node.getType())) {
                //新增
                String tableNumber = node.getId();
                //新增表结构
                if (NODE_COLOR_ADD.equals(node.getColor())) {
                    // The new table is filled from the current model's table with the same number.
                    // That table exists when the tree came from compare on this same current
                    // model.
                    Table table = new Table(tableNumber);
                    mergeNewTable(node, currTableMap.get(tableNumber), table);
                    newModel.getTables().add(table);
                } else {//修改表结构
                    if (NODE_COLOR_EDIT.equals(node.getColor())) {
                        Table currTable = currTableMap.get(tableNumber);
                        Table newTable = newTableMap.get(tableNumber);
                        // currTable and newTable come from separate maps, but both are looked up
                        // by the same node id.
                        modifyTable(node, currTable, newTable);
                    }
                }
            }
        }
    }

    /**
     * 修改表结构 字段 索引 主键
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void modifyTable(TreeNode treeNode, Table currTable, Table newTable) {
        // Group dispatch relies on the id suffixes set in compareTable; for example, "T_A_columns"
        // goes to modifyColumn.
        if (treeNode.getChildren() == null) {
            return;
        }
        for (TreeNode node : treeNode.getChildren()) {
            String id = node.getId();
            //字段
            if (id.endsWith(COLUMNS)) {
                modifyColumn(node, currTable, newTable);

            } else if (id.endsWith(INDEXS)) {
                //索引
                modifyIndex(node, currTable, newTable);
            } else if (id.endsWith(PRIMARY)) {
                //主键
                modifyPrimary(node, currTable, newTable);
            }
        }
    }

    /**
     * 修改字段
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void modifyColumn(TreeNode treeNode, Table currTable, Table newTable) {
        // Current columns by number, which are the source of the versions copied into the merged
        // table.
        Map<String, Column> columnMap = new HashMap<>(currTable.getColumns().size());
        for (Column column : currTable.getColumns()) {
            columnMap.put(column.getNumber(), column);
        }

        for (TreeNode node : treeNode.getChildren()) {
            // Leaf ids look like "T_A$$FID$$column". Splitting gives ["T_A", "FID", "column"], so
            // ids[1] is the column number.
            String[] ids = node.getId().split(SEPARATOR_REGEX);
            if (NODE_COLOR_ADD.equals(node.getColor())) {
                newTable.addColumn(columnMap.get(ids[1]));
            } else if (NODE_COLOR_EDIT.equals(node.getColor())) {
                // For an edited column, the merged table's column with that number is removed and
                // the current version is added in its place.
                newTable.getColumns().removeIf(column -> column.getNumber().equals(ids[1]));
                newTable.addColumn(columnMap.get(ids[1]));
            } else if (NODE_COLOR_REMOVE.equals(node.getColor())) {
                // For a removed column, the column with that number is dropped from the merged
                // table and nothing is taken from currTable.
                newTable.getColumns().removeIf(column -> column.getNumber().equals(ids[1]));
            }

        }
    }

    /**
     * 修改索引
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void modifyIndex(TreeNode treeNode, Table currTable, Table newTable) {
        // Same pattern as modifyColumn, keyed on index numbers. ids[1] of a leaf such as
        // "T_A$$IDX_A$$index" is the index number.
        Map<String, Index> indexMap = new HashMap<>(currTable.getIndexes().size());
        for (Index index : currTable.getIndexes()) {
            indexMap.put(index.getNumber(), index);
        }

        for (TreeNode node : treeNode.getChildren()) {
            String[] ids = node.getId().split(SEPARATOR_REGEX);
            if (NODE_COLOR_ADD.equals(node.getColor())) {
                newTable.addIndex(indexMap.get(ids[1]));
            } else if (NODE_COLOR_EDIT.equals(node.getColor())) {
                newTable.getIndexes().removeIf(index -> index.getNumber().equals(ids[1]));
                newTable.addIndex(indexMap.get(ids[1]));
            } else if (NODE_COLOR_REMOVE.equals(node.getColor())) {
                newTable.getIndexes().removeIf(index -> index.getNumber().equals(ids[1]));
            }
        }
    }

    /**
     * 修改主键
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void modifyPrimary(TreeNode treeNode, Table currTable, Table newTable) {
        // Primary key changes need no lookup: an added or edited key is replaced wholesale by the
        // current table's key.
        for (TreeNode node : treeNode.getChildren()) {
            String[] ids = node.getId().split(SEPARATOR_REGEX);
            if (NODE_COLOR_ADD.equals(node.getColor())) {
                newTable.setPrimaryKey(currTable.getPrimaryKey());
            } else if (NODE_COLOR_EDIT.equals(node.getColor())) {
                newTable.setPrimaryKey(currTable.getPrimaryKey());
            } else if (NODE_COLOR_REMOVE.equals(node.getColor())) {
            }
        }
    }

    /**
     * 新增表结构 字段 索引 主键
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void mergeNewTable(TreeNode treeNode, Table currTable, Table newTable) {
        // New-table counterpart of modifyTable. Every child group is treated as an addition
        // because the table itself is new, and the primary group copies the whole current key.
        for (TreeNode node : treeNode.getChildren()) {
            String id = node.getId();
            //字段
            if (id.endsWith(COLUMNS)) {
                mergeNewColumn(node, currTable, newTable);

            } else if (id.endsWith(INDEXS)) {
                //索引
                mergeNewIndex(node, currTable, newTable);
            } else if (id.endsWith(PRIMARY)) {
                //主键
                newTable.setPrimaryKey(currTable.getPrimaryKey());

            }
        }
    }

    /**
     * 添加表结构 字段
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */
    private void mergeNewColumn(TreeNode treeNode, Table currTable, Table newTable) {
        // Only column numbers found in the current table are added. Leaf ids whose number has no
        // match are skipped rather than adding null.
        Map<String, Column> columnMap = new HashMap<>(currTable.getColumns().size());
        for (Column column : currTable.getColumns()) {
            columnMap.put(column.getNumber(), column);
        }

        for (TreeNode node : treeNode.getChildren()) {
            String id = node.getId();
            String[] ids = id.split(SEPARATOR_REGEX);
            Column column = columnMap.get(ids[1]);
            if (column != null) {
                newTable.addColumn(column);
            }
        }
    }

    /**
     * 添加表结构 索引
     *
     * @param treeNode 结构树
     * @param currTable 当前表
     * @param newTable 合并后的表
     */

    private void mergeNewIndex(TreeNode treeNode, Table currTable, Table newTable) {
        // Same as mergeNewColumn, applied to indexes.
        Map<String, Index> indexMap = new HashMap<>(currTable.getIndexes().size());
        for (Index index : currTable.getIndexes()) {
            indexMap.put(index.getNumber(), index);
        }

        for (TreeNode node : treeNode.getChildren()) {
            String id = node.getId();
            String[] ids = id.split(SEPARATOR_REGEX);
            Index idx = indexMap.get(ids[1]);
            if (idx != null) {
                newTable.addIndex(idx);
            }
        }
    }


    /**
     * 表比较
     *
     * @param currentTable 当前表
     * @param baseTable    基线表
     * @param pdModel      数据模型
     */
    private TreeNode compareTable(Table currentTable, Table baseTable, PDModel pdModel) {
        //构建基线表字段字典
        Map<String, Column> baseColumnMap = toColumnDictMap(baseTable.getColumns());
        // The table node is orange from the start and parented under the model number. compare
        // discards it if no group child is attached.
        TreeNode tree = new TreeNode(pdModel.getNumber(), currentTable.getNumber(), currentTable.getNumber());
        tree.setColor(NODE_COLOR_EDIT);
        tree.setType(TABLE);
        //表下的字段结构树
        String columnsNode = ResManager.loadKDString("字段","DataModelCompareImpl_0",BOS_DATAMODEL_PLUGIN ,new Object[0]);
        // Group ids such as "T_A_columns" are what modifyTable later matches by suffix.
        TreeNode columns = new TreeNode(currentTable.getNumber(), currentTable.getNumber() + COLUMNS, columnsNode);
        //字段比较 新增字段字段为绿色，修改字段为橙色
        for (Column column : currentTable.getColumns()) {
            // Columns are looked up by number. A miss means the column is new, and it gets a green
            // node listing all its properties.
            Column col = baseColumnMap.get(column.getNumber());
            if (col == null) {//新增字段
                List<Map<String, Object>> data = addColumn(column);
                buildNode(currentTable, columns, column, NODE_COLOR_ADD, data);
                continue;
            }
            // Removing the matched column leaves only baseline-only columns for the red pass
            // below.
            baseColumnMap.remove(column.getNumber());
            List<Map<String, Object>> data = compareColumn(column, col);
            // compareColumn returns null when the columns are equal, and it can return an empty
            // list when equals differs on a property not checked there. Neither case adds a node.
            if (data != null && !data.isEmpty()) {
                buildNode(currentTable, columns, column, NODE_COLOR_EDIT, data);
            }
        }
        //删除字段
        for (Column column : baseColumnMap.values()) {
            buildNode(currentTable, columns, column, NODE_COLOR_REMOVE, null);
        }
        // Empty groups are omitted, so the tree shows only tables and groups that changed.
        if (columns.getChildren() != null && !columns.getChildren().isEmpty()) {
            tree.addChild(columns);
        }
        //索引比较
        compareIndex(currentTable, baseTable, tree);
        //主键比较
        comparePrimary(currentTable, baseTable, tree);
        return tree;

    }

    /**
     * 索引
     */
    private void compareIndex(Table currentTable, Table baseTable, TreeNode tree) {
        // Same add, edit and remove pattern as the column pass, applied to indexes matched by
        // index number.
        String indexNode = ResManager.loadKDString("索引","DataModelCompareImpl_1",BOS_DATAMODEL_PLUGIN ,new Object[0]);
        TreeNode indexs = new TreeNode(currentTable.getNumber(), currentTable.getNumber() + INDEXS, indexNode);
        Map<String, Index> baseIndexMap = toIndexDictMap(baseTable.getIndexes());
        for (Index idx : currentTable.getIndexes()) {
            Index index = baseIndexMap.get(idx.getNumber());
            if (index == null) {//新增索引
                List<Map<String, Object>> data = addIndex(idx);
                buildNode(currentTable, indexs, idx, NODE_COLOR_ADD, data);
                continue;
            }
            baseIndexMap.remove(idx.getNumber());
            List<Map<String, Object>> data = compareIndex(idx, index);
            if (data != null && !data.isEmpty()) {
                buildNode(currentTable, indexs, idx, NODE_COLOR_EDIT, data);
            }
        }
        for (Index index : baseIndexMap.values()) {
            buildNode(currentTable, indexs, index, NODE_COLOR_REMOVE, null);
        }
        if (indexs.getChildren() != null && !indexs.getChildren().isEmpty()) {
            tree.addChild(indexs);
        }
    }


    /**
     * 索引比较
     */
    private List<Map<String, Object>> compareIndex(Index currIndex, Index baseIndex) {
        // Equal indexes short-circuit to null, which the caller treats as no change.
        if (currIndex.equals(baseIndex)) {
            return null;
        }
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        if (currIndex.isCluster() != baseIndex.isCluster()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.isCluster.getValue());
            data.put(BASE_VALUE, String.valueOf(baseIndex.isCluster()));
            data.put(CURR_VALUE, String.valueOf(currIndex.isCluster()));
            diffNodes.add(data);
        }
        if (currIndex.isUnique() != baseIndex.isUnique()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.isUnique.getValue());
            data.put(BASE_VALUE, String.valueOf(baseIndex.isUnique()));
            data.put(CURR_VALUE, String.valueOf(currIndex.isUnique()));
            diffNodes.add(data);
        }
        // Column lists are shown comma-joined; for example, FID and FNAME become "FID,FNAME".
        if (!currIndex.getColNumbers().equals(baseIndex.getColNumbers())) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.indexColumnAps.getValue());
            data.put(BASE_VALUE, StringUtils.join(baseIndex.getColNumbers().toArray(), ","));
            data.put(CURR_VALUE, StringUtils.join(currIndex.getColNumbers().toArray(), ","));
            diffNodes.add(data);
        }
        return diffNodes;

    }

    /**
     * 主键
     */
    private void comparePrimary(Table currTable, Table baseTable, TreeNode tree) {
        // There are four cases. Both missing gives no group. Only a baseline key gives a red node.
        // Only a current key gives a green node with all properties. Both present and unequal
        // gives an orange node if a checked property differs.
        PrimaryKey currPrimary = currTable.getPrimaryKey();
        PrimaryKey basePrimary = baseTable.getPrimaryKey();
        if (currPrimary == null && basePrimary == null) {
            return;
        }
        String primaryNode = ResManager.loadKDString("主键","DataModelCompareImpl_2",BOS_DATAMODEL_PLUGIN ,new Object[0]);
        TreeNode primarys = new TreeNode(currTable.getNumber(), currTable.getNumber() + PRIMARY, primaryNode);

        if (currPrimary == null) {//主键删除
            // Removal uses the baseline key, so the leaf id carries the baseline key's number.
            buildNode(currTable, primarys, basePrimary, NODE_COLOR_REMOVE, null);
            if (primarys.getChildren() != null && !primarys.getChildren().isEmpty()) {
                tree.addChild(primarys);
            }
            return;
        }
        if (basePrimary == null) {//主键新增
            List<Map<String, Object>> data = addPrimary(currPrimary);
            buildNode(currTable, primarys, currPrimary, NODE_COLOR_ADD, data);
            if (!primarys.getChildren().isEmpty()) {
                tree.addChild(primarys);
            }
            return;
        }

        // Equal keys produce no group at all.
        if (!currPrimary.equals(basePrimary)) {//主键修改
            List<Map<String, Object>> data = comparePrimary(currPrimary, basePrimary);
            if (!data.isEmpty()) {
                buildNode(currTable, primarys, currPrimary, NODE_COLOR_EDIT, data);
            }
            if (primarys.getChildren() != null && !primarys.getChildren().isEmpty()) {
                tree.addChild(primarys);
            }
        }

    }

    /**
     * 主键比较
     */
    private List<Map<String, Object>> comparePrimary(PrimaryKey currPrimary, PrimaryKey basePrimary) {
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        if (currPrimary.isCluster() != basePrimary.isCluster()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.isCluster.getValue());
            data.put(BASE_VALUE, String.valueOf(basePrimary.isCluster()));
            data.put(CURR_VALUE, String.valueOf(currPrimary.isCluster()));
            diffNodes.add(data);
        }
        // Key names are compared ignoring case, so "PK_T_A" and "pk_t_a" count as the same name.
        if (!currPrimary.getNumber().equalsIgnoreCase(basePrimary.getNumber())) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.pk.getValue());
            data.put(BASE_VALUE, String.valueOf(basePrimary.getNumber()));
            data.put(CURR_VALUE, String.valueOf(currPrimary.getNumber()));
            diffNodes.add(data);
        }
        if (!currPrimary.getColNumbers().equals(basePrimary.getColNumbers())) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.pkColumnList.getValue());
            data.put(BASE_VALUE, StringUtils.join(basePrimary.getColNumbers().toArray(), ","));
            data.put(CURR_VALUE, StringUtils.join(currPrimary.getColNumbers().toArray(), ","));
            diffNodes.add(data);
        }
        return diffNodes;

    }


    /**
     * 新增主键
     */
    private List<Map<String, Object>> addPrimary(PrimaryKey primaryKey) {
        // Property rows for a new key are clustering, key name and the comma-joined columns, each
        // with an empty baseline value.
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.isCluster.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(primaryKey.isCluster()));
        diffNodes.add(data);

        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.pk.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, primaryKey.getNumber());
        diffNodes.add(data);

        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.pkColumnList.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, StringUtils.join(primaryKey.getColNumbers().toArray(), ","));
        diffNodes.add(data);

        return diffNodes;
    }

    /**
     * 新增索引
     */
    private List<Map<String, Object>> addIndex(Index index) {
        // Rows for a new index come in the order unique, clustered, column list. Each row carries
        // its own key, so the order only affects display.
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.isUnique.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(index.isUnique()));
        diffNodes.add(data);
        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.isCluster.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(index.isCluster()));
        diffNodes.add(data);
        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.indexColumnAps.getValue());
        data.put(BASE_VALUE, "");
        String colNumber = StringUtils.join(index.getColNumbers().toArray(), ",");
        data.put(CURR_VALUE, colNumber);
        diffNodes.add(data);
        return diffNodes;
    }


    /**
     * 构建索引字典
     */
    private Map<String, Index> toIndexDictMap(List<Index> list) {
        // A later index with a duplicate number overwrites the earlier one in the map.
        Map<String, Index> indexMap = new HashMap<>(list.size());
        for (Index index : list) {
            indexMap.put(index.getNumber(), index);
        }
        return indexMap;
    }

    /**
     * 新增字段
     */
    private List<Map<String, Object>> addColumn(Column currCol) {
        // Rows for a new column are type, length, precision and nullability, plus the default
        // value only when a default exists.
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.columnType.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, currCol.getDataType().name());
        diffNodes.add(data);

        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.columnLength.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(currCol.getLength()));
        diffNodes.add(data);

        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.columnPrecision.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(currCol.getPrecision()));
        diffNodes.add(data);

        data = new LinkedHashMap<>();
        data.put(PROPERTY_KEY, DataModelProperty.isNotNull.getValue());
        data.put(BASE_VALUE, "");
        data.put(CURR_VALUE, String.valueOf(currCol.isAllowNull()));
        diffNodes.add(data);

        Default colDefault = currCol.getColDefault();
        if (colDefault != null) {
            data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.columnDef.getValue());
            data.put(BASE_VALUE, "");
            data.put(CURR_VALUE, String.valueOf(colDefault.getValue()));
            diffNodes.add(data);
        }
        return diffNodes;
    }

    /**
     * 修改字段
     */
    private List<Map<String, Object>> compareColumn(Column currCol, Column baseCol) {
        // Identical columns return null. Otherwise each checked property that differs adds one row
        // with the baseline and current values.
        if (currCol.equals(baseCol)) {
            return null;
        }
        List<Map<String, Object>> diffNodes = new ArrayList<>();
        // Data types are compared by identity and shown by enum name.
        if (currCol.getDataType() != baseCol.getDataType()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.columnType.getValue());
            data.put(BASE_VALUE, baseCol.getDataType().name());
            data.put(CURR_VALUE, currCol.getDataType().name());
            diffNodes.add(data);
        }
        if (currCol.getLength() != baseCol.getLength()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.columnLength.getValue());
            data.put(BASE_VALUE, String.valueOf(baseCol.getLength()));
            data.put(CURR_VALUE, String.valueOf(currCol.getLength()));
            diffNodes.add(data);
        }
        if (currCol.getPrecision() != baseCol.getPrecision()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.columnPrecision.getValue());
            data.put(BASE_VALUE, String.valueOf(baseCol.getPrecision()));
            data.put(CURR_VALUE, String.valueOf(currCol.getPrecision()));
            diffNodes.add(data);
        }
        if (currCol.isAllowNull() != baseCol.isAllowNull()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(PROPERTY_KEY, DataModelProperty.isNotNull.getValue());
            data.put(BASE_VALUE, String.valueOf(baseCol.isAllowNull()));
            data.put(CURR_VALUE, String.valueOf(currCol.isAllowNull()));
            diffNodes.add(data);
        }

        Default currDefault = currCol.getColDefault();
        Default baseDefault = baseCol.getColDefault();
        // Defaults: when both are null, nothing is added. When the current default is null, the
        // baseline value is shown against "". Otherwise Default.equals decides, and a missing
        // baseline default shows "".
        if (currDefault != null || baseDefault != null) {
            if (currDefault == null || !currDefault.equals(baseDefault)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put(PROPERTY_KEY, DataModelProperty.columnDef.getValue());
                data.put(BASE_VALUE, baseDefault == null ? "" : baseDefault.getValue());
                data.put(CURR_VALUE, currDefault == null ? "" : currDefault.getValue());
                diffNodes.add(data);
            }
        }
        return diffNodes;
    }


    /**
     * 构建基线字段字典
     */
    private Map<String, Column> toColumnDictMap(List<Column> list) {
        // Same dictionary pattern as toIndexDictMap; a duplicate number keeps the last column.
        Map<String, Column> dict = new HashMap<>(list.size());
        for (Column column : list) {
            dict.put(column.getNumber(), column);
        }
        return dict;
    }

    /**
     * 新增表
     */
    private TreeNode addTable(Table table, PDModel pdModel) {
        // A new table gets a green node whose groups list every column and index, and the primary
        // key, as additions. It uses the same ids compareTable would use, so merge can read them.
        TreeNode treeNode = new TreeNode(pdModel.getNumber(), table.getNumber(), table.getNumber());
        treeNode.setColor(NODE_COLOR_ADD);
        treeNode.setType(TABLE);
        //字段
        String columnsNode = ResManager.loadKDString("字段","DataModelCompareImpl_0",BOS_DATAMODEL_PLUGIN ,new Object[0]);
        TreeNode columns = new TreeNode(table.getNumber(), table.getNumber() + COLUMNS, columnsNode);
        buildColumnNode(table, columns, table.getColumns());
        if (columns.getChildren() != null && !columns.getChildren().isEmpty()) {
            treeNode.addChild(columns);
        }
        //索引
        String indexNode = ResManager.loadKDString("索引","DataModelCompareImpl_1",BOS_DATAMODEL_PLUGIN ,new Object[0]);
        TreeNode indexs = new TreeNode(table.getNumber(), table.getNumber() + INDEXS, indexNode);
        buildIndexNode(table, indexs, table.getIndexes());
        if (indexs.getChildren() != null && !indexs.getChildren().isEmpty()) {
            treeNode.addChild(indexs);
        }
        //主键
        PrimaryKey primaryKey = table.getPrimaryKey();
        // Without a primary key, no primary group is built.
        if (primaryKey != null) {
            String primaryNode = ResManager.loadKDString("主键","DataModelCompareImpl_2",BOS_DATAMODEL_PLUGIN ,new Object[0]);
            TreeNode primary = new TreeNode(table.getNumber(), table.getNumber() + PRIMARY, primaryNode);
            buildPrimaryNode(table, primary, primaryKey);
            if (primary.getChildren() != null && !primary.getChildren().isEmpty()) {
                treeNode.addChild(primary);
            }
        }
        return treeNode;

    }


    /**
     * 构建字段节点
     */
    private void buildColumnNode(Table table, TreeNode parentNode, List<Column> columns) {
        // Each column becomes a green leaf carrying the full property rows from addColumn.
        for (Column column : columns) {
            List<Map<String, Object>> data = addColumn(column);
            buildNode(table, parentNode, column, NODE_COLOR_ADD, data);
        }
    }

    /**
     * 构建节点
     *
     * @param table      表
     * @param parentNode 父节点
     * @param object     表结构
     * @param color      节点颜色
     * @param data       属性
     */
    private void buildNode(PDMObject table, TreeNode parentNode, PDMObject object, String color, List<Map<String, Object>> data) {
        // With a table, the id joins the table number, object number and type with "$$", for
        // example "T_A$$FID$$column". Without a table, the id is just the object number. merge
        // reads ids[1] from the first form.
        String type = getType(object);
        String id = table == null ? object.getNumber() : table.getNumber() + SEPARATOR + object.getNumber() + SEPARATOR + type;
        // The display text is the object number, and the parent link uses the parent node's id.
        TreeNode columnNode = new TreeNode(parentNode.getId(), id, object.getNumber());
        columnNode.setColor(color);
        columnNode.setType(type);
        // Removed objects pass null data and get no property rows.
        if (data != null) {
            columnNode.setData(data);
        }
        parentNode.addChild(columnNode);
    }

    /**
     * Maps the object's class to the node type string; any other PDMObject gives null.
     */
    private String getType(PDMObject object) {
        if (object instanceof Column) {
            return COLUMN;
        } else if (object instanceof Index) {
            return INDEX;
        } else if (object instanceof PrimaryKey) {
            return PRIMARY_KEY;
        } else if (object instanceof Table) {
            return TABLE;
        }
        return null;
    }

    /**
     * 构建索引节点
     */
    private void buildIndexNode(Table table, TreeNode parentNode, List<Index> indexList) {
        // Each index becomes a green leaf with the rows from addIndex.
        for (Index index : indexList) {
            List<Map<String, Object>> data = addIndex(index);
            buildNode(table, parentNode, index, NODE_COLOR_ADD, data);
        }
    }
    /**
     * 构建主键节点
     */
    private void buildPrimaryNode(Table table, TreeNode parentNode, PrimaryKey primaryKey) {
        // A null key adds nothing; addTable already checks for this before calling.
        if (primaryKey != null) {
            List<Map<String, Object>> data = addPrimary(primaryKey);
            buildNode(table, parentNode, primaryKey, NODE_COLOR_ADD, data);
        }

    }
}
