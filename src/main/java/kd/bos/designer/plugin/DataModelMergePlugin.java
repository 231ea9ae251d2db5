/*
 * Compares a physical data model's designed metadata with a model rebuilt from the live database
 * tables, then lets the user pick differences and turn them into delta SQL for the parent form.
 * When the form's data is created, compareModelAndDb loads the model, converts the database tables
 * into a second model and compares the two into a colored tree. Both models and the tree are kept
 * as JSON in the page cache, and every later event rebuilds its objects from there rather than
 * from fields. A tree click fills the property grid from the clicked subtree, and search cycles
 * focus through matching nodes. Next runs buildSql, which merges the checked nodes into a copy of
 * the database model and shows the generated SQL; OK then returns that SQL to the parent. If the
 * first comparison fails, an error flag in the cache makes clicks and searches show the error and
 * do nothing else.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.DataModelDesignerData;
import kd.bos.designer.plugin.compare.DataModelCompare;
import kd.bos.designer.plugin.compare.DataModelCompareImpl;
import kd.bos.designer.plugin.compare.PDModelUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;

/**
 * Description: 数据模型与数据库比较合并插件<br>
 */
public class DataModelMergePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(DataModelMergePlugin.class);

    /** 树控件标识 */
    private static final String TREE_VIEW = "treeviewap";

    /**
     * Entry grid for the property comparison; setEntryProperty deletes and rebuilds all its rows
     * on every tree click.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Page cache key for the full comparison tree as JSON, read back by treeNodeClick, buildSql
     * and search.
     */
    private static final String TREE_NODE_CACHE = "treeNodeCache";

    /** 属性对比表格 */
    private static final String ELEMENT_KEY = "elementkey";
    /**
     * These keys name the grid columns and are also the keys looked up in each difference map
     * stored in a node's data.
     */
    private static final String PROPERTY_KEY = "propertykey";
    private static final String BASE_VALUE = "basevalue";
    private static final String CURR_VALUE = "currvalue";

    /** 缓存关键字 */
    private static final String DATA_MODEL_ENTITY = "baseEntity";
    /**
     * The designed model is cached under DATA_MODEL_ENTITY and the model rebuilt from the database
     * under DATA_BASE_ENTITY, both as serialized metadata JSON.
     */
    private static final String DATA_BASE_ENTITY = "currEntity";

    /**
     * Tab keys inside TABAP, also passed to setButtonVisible to choose which buttons to show.
     */
    private static final String DIFF = "diff";
    private static final String SQL = "sql";

    private static final String PREVIOUS = "previous";
    private static final String NEXT = "next";
    private static final String BTN_OK = "btnok";

    /** 多标签页 */
    private static final String TABAP = "tabap";

    private static final String BOS_DM_SQL = "bos_dm_sql";
    private static final String SQL_FLEX = "sqlflex";

    /** 树结构类型 */
    private static final String TABLE = "table";

    /** 搜索标签 */
    private static final String SEARCH = "searchap";
    /**
     * Search state: the last searched text, the position of the next match to focus, and the JSON
     * list of matched nodes.
     */
    private static final String SEARCH_TEXT = "searchText";
    private static final String SEARCH_INDEX = "searchIndex";
    private static final String NODE_LIST = "nodeList";

    /** 模型编码 */
    private static final String MODEL_NUMBER = "modelNumber";
    private static final String BIZAPP_ID = "bizappId";

    /**
     * Node colors mark node states; the grid code compares colors as exact strings, so a node
     * whose color matches none of these is treated as having no status.
     */
    private static final String NODE_COLOR_ADD = "#1BA854";
    private static final String NODE_COLOR_REMOVE = "#FB2323";
    private static final String NODE_COLOR_EDIT = "#FF991C";

    /**
     * Set to TRUE only when compareModelAndDb throws; click and search check it before anything
     * else.
     */
    private static final String IS_ERROR_STATUS = "isErrorStatus";
    private static final String TRUE = "true";

    /** 资源文件路径 */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    /**
     * Routes tree node clicks, the three button clicks and Enter in the search box to this plugin;
     * the keys must match the form's controls.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.setRestrictCheckEffectiveArea(true);
        treeView.addTreeNodeClickListener(this);

        this.addClickListeners(PREVIOUS, NEXT, BTN_OK);
        Search search = this.getControl(SEARCH);
        search.addEnterListener(this);
    }

    /**
     * The comparison runs once, when the form's data is created, using the modelId custom
     * parameter passed by the opening form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String modelId = (String) parameter.getCustomParam("modelId");
        // 模型及数据库模型对比
        compareModelAndDb(modelId);
        this.setButtonVisible(DIFF);
    }

    /**
     * On the diff tab only Next is visible; on the SQL tab Previous and OK are visible instead.
     * Any other key changes nothing.
     */
    private void setButtonVisible(String tabKey) {
        if (DIFF.equals(tabKey)) {
            this.getView().setVisible(false, PREVIOUS, BTN_OK);
            this.getView().setVisible(true, NEXT);
        } else if (SQL.equals(tabKey)) {
            this.getView().setVisible(false, NEXT);
            this.getView().setVisible(true, PREVIOUS, BTN_OK);
        }
    }

    /**
     * Any exception during loading, conversion or comparison is logged, and the error flag is set
     * so later events stop early; the tree and cache may be left partly filled.
     */
    private void compareModelAndDb(String modelId) {

        try {

            // 1. 获取模型元数据
            IPDMDesignMetaReader dataModelReader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
            PDMEntityMetadata dataModel = (PDMEntityMetadata) dataModelReader.loadBaseMeta(modelId,
                DMMetaCategory.MDataModel);
            // Model number and application id are cached for btnOk, which returns them to the
            // parent form.
            this.getPageCache().put(MODEL_NUMBER, dataModel.getNumber());
            this.getPageCache().put(BIZAPP_ID, dataModel.getBizappId());

            // 2. 根据数据库表结构构建当前模型
            PDMEntityMetadata dataBaseModel = getCurrentMeta(dataModel);
            DBRoute dbRoute = getDBRoute(dataModel.getBizappId());
            // Limits conversion to the table names of the designed model; this is null when the
            // model has no tables.
            String tables = getBaseTables(dataModel);

            DBToDataModelConverter converter = new DBToDataModelConverter(dataBaseModel, dbRoute, tables);
            converter.convert();

            MetadataSerializer serializer = new MetadataSerializer("PhysicalDataModel");
            // Both models are cached as JSON so getPDModel can later build fresh, independent
            // PDModel copies from them.
            this.getPageCache().put(DATA_MODEL_ENTITY, SerializationUtils.toJsonString(serializer.serializeToMap(dataModel)));
            this.getPageCache().put(DATA_BASE_ENTITY, SerializationUtils.toJsonString(serializer.serializeToMap(dataBaseModel)));

            // 指定比较实现类
            DataModelCompare compare = new DataModelCompareImpl();
            PDModel dataPDModel = dataModel.buildDataModel();

            PDModel dataBasePDModel = dataBaseModel.buildDataModel();

            // The comparison result is a single root node; its subtree is what the tree view shows
            // and what the cache stores.
            TreeNode treeNode = compare.compare(dataPDModel, dataBasePDModel);
            // 打开整个根节点，即节点全部展开
            treeNode.setIsOpened(true);

            TreeView treeView = this.getView().getControl(TREE_VIEW);
            treeView.addNode(treeNode);
            treeView.focusNode(treeNode);

            this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(treeNode));

            // The grid starts out showing the properties of the whole tree, as if the root had
            // been clicked.
            setEntryProperty(treeNode);

        } catch (Exception e) {
            log.error(e);
            this.getPageCache().put(IS_ERROR_STATUS, TRUE);
            this.getView().showErrorNotification(
                ResManager.loadKDString("模型数据库比较异常，详情请查看后台日志。", "DataModelMergePlugin_0", BOS_DATAMODEL_PLUGIN));

        }

    }

    /**
     * The number is used as both number and key of the blank metadata; the other identity fields
     * are copied from the designed model.
     */
    private PDMEntityMetadata getCurrentMeta(PDMEntityMetadata metadata) {
        DataModelDesignerData designerData = new DataModelDesignerData();

        Map<String, Object> param = new HashMap<>(16);
        param.put("number", metadata.getNumber());
        param.put("key", metadata.getNumber());
        param.put("modelId", metadata.getId());
        param.put("name", metadata.getName());
        param.put("product", metadata.getProduct());
        param.put("bizAppId", metadata.getBizappId());
        PDMEntityMetadata currentMeta = designerData.createBlankMetadata(param);

        // 去除包
        currentMeta.getPackageAps().clear();

        return currentMeta;
    }

    /**
     * The route comes from the dbRoute configured on the model's business application.
     */
    private DBRoute getDBRoute(String bizAppId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
        String dbRoute = appInfo.getDbRoute();

        return new DBRoute(dbRoute);
    }

    /**
     * Example: package P1 with tables A and B and package P2 with table C give the JSON array of
     * A, B, C in that order; duplicates are kept, and a model without tables gives null.
     */
    private String getBaseTables(PDMEntityMetadata baseMeta) {
        List<DMPackageAp> packageAps = baseMeta.getPackageAps();
        // 收集模型中所有包下的表名
        List<String> tables = new ArrayList<>(10);
        for (DMPackageAp packageAp : packageAps) {
            List<TableAp> tableAps = packageAp.getTableAps();
            tableAps.forEach(tableAp -> tables.add(tableAp.getTableName()));
        }

        if (tables.isEmpty()) {
            return null;
        }

        return SerializationUtils.toJsonString(tables);
    }

    /**
     * While the error flag is set, every button only repeats the error notification.
     */
    @Override
    public void click(EventObject evt) {
        if (TRUE.equals(this.getPageCache().get(IS_ERROR_STATUS))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("模型数据库比较异常，详情请查看后台日志。", "DataModelMergePlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case PREVIOUS:
                this.previous();
                break;
            case NEXT:
                this.next();
                break;
            case BTN_OK:
                this.btnOk();
                break;
        }
    }

    /**
     * Going back only switches tab and buttons; the SQL form already shown stays in its container.
     */
    private void previous() {
        Tab tab = this.getView().getControl(TABAP);
        tab.activeTab(DIFF);
        this.setButtonVisible(DIFF);
    }

    /**
     * The tab moves to SQL only if buildSql produces a non-empty result.
     */
    private void next() {
        this.buildSql();
    }

    /**
     * OK is visible only on the SQL tab, which buildSql shows only after caching sqlParameter, so
     * getSqlParameter finds data here.
     */
    private void btnOk() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        String modelNumber = this.getPageCache().get(MODEL_NUMBER);
        String bizAppId = this.getPageCache().get(BIZAPP_ID);

        // 2. 生成对象转化为SQL参数
        Map<String, String> sqlMap = this.getSqlParameter();

        // 3. 返回
        Map<String, Object> res = new HashMap<>();
        res.put("exportSql", TRUE);
        res.put("sqlMap", sqlMap);
        res.put("modelId", modelId);
        res.put("number", modelNumber);
        res.put("bizAppId", bizAppId);

        this.getView().returnDataToParent(res);
        this.getView().close();
    }

    /**
     * The database model is deserialized twice on purpose: basePDModel stays as it is, while
     * newModel is the copy that receives the merged changes. The two are then compared to produce
     * the delta SQL.
     */
    private void buildSql() {
        // 1. 获取选中的节点
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        List<String> selectedNodeId = treeView.getTreeState().getCheckedNodeIds();

        // 2. 缓存对象获取
        PDModel basePDModel = this.getPDModel(DATA_BASE_ENTITY);

        // 设计的模型
        PDModel currPDModel = this.getPDModel(DATA_MODEL_ENTITY);

        // A separate deserialization, so changes to newModel do not touch basePDModel.
        PDModel newModel = this.getPDModel(DATA_BASE_ENTITY);

        // 切换为大写
        PDModelUtil.setNumber2UpCase(basePDModel);
        PDModelUtil.setNumber2UpCase(newModel);
        PDModelUtil.setNumber2UpCase(currPDModel);

        // With nothing checked, newModel becomes the same object as basePDModel, so the comparison
        // runs the model against itself.
        if (selectedNodeId.isEmpty()) {
            newModel = basePDModel;
        } else {
            // 选中的节点
            List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
            // 树节点缓存
            String pageCache = this.getPageCache().get(TREE_NODE_CACHE);
            TreeNode treeNode = SerializationUtils
                .fromJsonString(pageCache, TreeNode.class);
            // 构建选中节点
            TreeNode selectNode = buildSelectNode(checkedNodes, treeNode);

            // 将选中节点合并到新模型
            DataModelCompare compare = new DataModelCompareImpl();
            // The selected tree, the designed model and the database copy are handed to merge,
            // which writes into newModel.
            compare.merge(selectNode, currPDModel, newModel);

            // Both models are cut down to the tables present in the selected tree, so the SQL
            // covers only those tables.
            removeNotSelectTable(selectNode, newModel, basePDModel);
        }

        // 5. 模型比较，生成差量SQL
        Map<String, Map<String, String>> sqlParameter = new HashMap<>();
        // If the comparison throws, its message is shown and sqlParameter stays empty, so the
        // empty-script tip also appears.
        try {
            PDMModelCompare pdmModelCompare = new PDMModelCompare();
            sqlParameter = pdmModelCompare.comparePDModel(newModel, basePDModel);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            log.error("compare model error", e);
        }

        if (sqlParameter.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("生成的差量脚本为空，请选择节点后重试。", "DataModelMergePlugin_1", BOS_DATAMODEL_PLUGIN));
            return;
        }

        // 6. 动态切换页签
        Tab tab = this.getControl(TABAP);
        tab.activeTab(SQL);
        this.setButtonVisible(SQL);

        // 7. 展示与返回使用, entity
        this.getPageCache().put("sqlParameter", SerializationUtils.toJsonString(sqlParameter));

        // 8. 加载数据
        showSqlView(sqlParameter, currPDModel.getNumber());

    }

    /**
     * Keeps only tables whose number equals the id of a table-type node. Example: a selection
     * holding table nodes T1 and T2 removes table T3 from both models.
     */
    private void removeNotSelectTable(TreeNode treeNode, PDModel newModel, PDModel basePDModel) {
        Set<String> tables = new HashSet<>(10);
        getSelectTable(treeNode, tables);

        // 根据选中的表名去删除数据
        newModel.getTables().removeIf(table -> !tables.contains(table.getNumber()));
        basePDModel.getTables().removeIf(table -> !tables.contains(table.getNumber()));

    }

    /**
     * Depth-first walk that collects the ids of every node whose type is table, at any depth.
     */
    private void getSelectTable(TreeNode treeNode, Set<String> tables) {
        if (TABLE.equals(treeNode.getType())) {
            tables.add(treeNode.getId());
        }

        if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty()) {
            return;
        }

        for (TreeNode node : treeNode.getChildren()) {
            getSelectTable(node, tables);
        }

    }

    /**
     * Flattens the cached map of groups, each holding SQL number to SQL text, into one map. If two
     * groups share an SQL number, whichever is iterated last wins.
     */
    private Map<String, String> getSqlParameter() {
        String parameter = this.getPageCache().get("sqlParameter");
        Map<String, Map<String, Object>> sqlParameter = (Map<String, Map<String, Object>>) SerializationUtils
            .fromJsonString(parameter, Map.class);
        Map<String, String> sqlMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : sqlParameter.entrySet()) {
            Map<String, Object> value = entry.getValue();
            for (Map.Entry<String, Object> sql : value.entrySet()) {
                String sqlNumber = sql.getKey();
                String sqlContent = (String) sql.getValue();
                sqlMap.put(sqlNumber, sqlContent);
            }
        }

        return sqlMap;
    }

    /**
     * 加载SQL页面
     *
     * @param sqlParameter SQL参数
     * @param number 模型编码
     */
    private void showSqlView(Map<String, Map<String, String>> sqlParameter, String number) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BOS_DM_SQL);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(SQL_FLEX);

        formShowParameter.setCustomParam("modelNumber", number);
        formShowParameter.setCustomParam("sqlParameter", sqlParameter);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 构建选中节点树
     *
     * @param checkedNodes 选中的节点
     * @param leftRoot 完整的树结构
     *
     * @return 选中节点的树结构
     */
    private TreeNode buildSelectNode(List<Map<String, Object>> checkedNodes, TreeNode leftRoot) {
        TreeNode rootNode = new TreeNode(leftRoot.getParentid(), leftRoot.getId(), leftRoot.getText());
        for (Map<String, Object> node : checkedNodes) {
            String parentId = (String) node.get("parentid");
            String id = (String) node.get("id");
            String text = (String) node.get("text");

            // 已构造的节点不再重复添加，属性取自完整树上的原始节点
            TreeNode treeNode = rootNode.getTreeNode(id);
            if (null == treeNode) {
                TreeNode leftNode = leftRoot.getTreeNode(id);

                TreeNode curNode = new TreeNode(parentId, id, text);
                curNode.setType(leftNode.getType());
                curNode.setColor(leftNode.getColor());
                curNode.setData(leftNode.getData());

                assembleSelectNode(leftRoot, rootNode, curNode);
            }

        }

        return rootNode;
    }

    /**
     * 将当前节点挂到选中树上；父节点不存在时从完整树复制父节点，并递归向上构造。
     *
     * @param leftRoot 完整的树结构
     * @param rightRoot 选中的树结构
     * @param curNode 当前构造的节点
     */
    private void assembleSelectNode(TreeNode leftRoot, TreeNode rightRoot, TreeNode curNode) {
        String parentId = curNode.getParentid();

        TreeNode parentNode = rightRoot.getTreeNode(parentId);

        if (null == parentNode) {
            // 父节点尚未构造，从完整树复制后反向构造
            parentNode = leftRoot.getTreeNode(parentId);
            String parentid = parentNode.getParentid();

            TreeNode treeNode = new TreeNode(parentid, parentNode.getId(), parentNode.getText());
            treeNode.setColor(parentNode.getColor());
            treeNode.setType(parentNode.getType());
            treeNode.setData(parentNode.getData());

            treeNode.addChild(curNode);

            assembleSelectNode(leftRoot, rightRoot, treeNode);

        } else {
            parentNode.addChild(curNode);
        }

    }

    /**
     * 从缓存中获取目标模型
     *
     * @param type 类型
     * @return 物理模型
     */
    private PDModel getPDModel(String type) {
        String baseEntityCache = this.getPageCache().get(type);
        Map<String, Object> baseEntityMap = (Map<String, Object>) SerializationUtils
            .fromJsonString(baseEntityCache,
                Map.class);
        MetadataSerializer serializer = new MetadataSerializer("PhysicalDataModel");
        PDMEntityMetadata pdmEntityMetadata = (PDMEntityMetadata) serializer
            .deserializeFromMap(baseEntityMap, null);

        return pdmEntityMetadata.buildDataModel();

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();

        String cacheJson = this.getPageCache().get(TREE_NODE_CACHE);
        TreeNode node = SerializationUtils.fromJsonString(cacheJson, TreeNode.class);
        TreeNode nodeTreeNode = node.getTreeNode(nodeId);
        setEntryProperty(nodeTreeNode);
    }

    /**
     * 设置属性对比
     *
     * @param node 节点
     */
    private void setEntryProperty(TreeNode node) {
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        boolean hasChildren = node.getChildren() != null && !node.getChildren().isEmpty();
        int size = 0;
        Map<TreeNode, List<Map<String, String>>> childProperties = getChildProperties(node, hasChildren);
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            if (entry.getValue() == null) {
                size++;
            } else if (!entry.getValue().isEmpty()) {
                size += entry.getValue().size();
            }

        }

        if (size < 1) {
            return;
        }

        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, size);
        fillEntryProperty(childProperties);
    }

    /**
     * The row index advances by the same rule used for counting in setEntryProperty, so each
     * node's rows start where the previous node's rows ended. All styles are applied in one call
     * at the end.
     */
    private void fillEntryProperty(Map<TreeNode, List<Map<String, String>>> childProperties) {
        int index = 0;
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(childProperties.size());
        for (Map.Entry<TreeNode, List<Map<String, String>>> entry : childProperties.entrySet()) {
            TreeNode node = entry.getKey();
            List<Map<String, String>> value = entry.getValue();

            setSimpleProperty(value, cellStyles, node, index);

            if (value == null) {
                index++;
            } else {
                index += value.size();
            }

        }

        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * Writes one row per difference, repeating the node text in the element column. With no
     * differences, a row holding only the name is written, but only for nodes with the add or
     * remove color. Each written row gets a style that colors its element cell.
     */
    private void setSimpleProperty(List<Map<String, String>> map, List<CellStyle> cellStyles, TreeNode node,
        int index) {
        String key = node.getText();
        if (map != null && !map.isEmpty()) {
            for (int i = 0; i < map.size(); i++) {
                Map<String, String> diffNode = map.get(i);
                this.getModel().setValue(ELEMENT_KEY, node.getText(), i + index);
                this.getModel().setValue(PROPERTY_KEY, diffNode.get(PROPERTY_KEY), i + index);
                this.getModel().setValue(BASE_VALUE, diffNode.get(BASE_VALUE), i + index);
                this.getModel().setValue(CURR_VALUE, diffNode.get(CURR_VALUE), i + index);

                CellStyle cellStyle = getCellStyle(i + index, node);
                cellStyles.add(cellStyle);
            }
        } else {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                this.getModel().setValue(ELEMENT_KEY, key, index);
                cellStyles.add(getCellStyle(index, node));
            }
        }

    }

    /**
     * A LinkedHashMap keeps the depth-first traversal order, which becomes the row order in the
     * grid.
     */
    private Map<TreeNode, List<Map<String, String>>> getChildProperties(TreeNode node, boolean hasChildren) {
        Map<TreeNode, List<Map<String, String>>> properties = new LinkedHashMap<>(16);
        traversalTreeNode(node, properties, hasChildren, 0);

        return properties;
    }

    /**
     * hasChildren describes the clicked node and is passed unchanged to every descendant. For a
     * node with children, an added or removed node keeps its difference list only at level 0 (the
     * clicked node itself); deeper ones map to null and show just their name. Other nodes appear
     * only with the edit color and a non-empty list. For a leaf, any node with differences
     * appears, whatever its color.
     */
    private void traversalTreeNode(TreeNode node, Map<TreeNode, List<Map<String, String>>> properties, boolean hasChildren,
        int level) {
        if (node == null) {
            return;
        }

        Object data = node.getData();
        List<Map<String, String>> map = data == null ? null : (List<Map<String, String>>) data;

        if (hasChildren) {
            if (NODE_COLOR_ADD.equals(node.getColor()) || NODE_COLOR_REMOVE.equals(node.getColor())) {
                // 如果是顶层的节点，需要往下遍历子节点，相当于有三种样式
                if (level == 0) {
                    properties.put(node, map);
                } else {
                    properties.put(node, null);
                }

            } else {
                if (map != null && !map.isEmpty() && NODE_COLOR_EDIT.equals(node.getColor())) {
                    properties.put(node, map);
                }
            }
        } else {
            if (map != null && !map.isEmpty()) {
                properties.put(node, map);
            }
        }

        // Level grows for each child visited, but only level 0 is ever tested, so it only tells
        // the clicked node apart from its descendants.
        level++;
        if (node.getChildren() == null) {
            return;
        }

        for (TreeNode treeNode : node.getChildren()) {
            traversalTreeNode(treeNode, properties, hasChildren, level);
            level++;
        }
    }

    /**
     * 获取样式
     *
     * @param row 行号
     * @param node 节点
     *
     * @return 样式对象
     */
    private CellStyle getCellStyle(int row, TreeNode node) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(node.getColor());
        cellStyle.setFieldKey(ELEMENT_KEY);
        cellStyle.setRow(row);
        return cellStyle;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        if (TRUE.equals(this.getPageCache().get(IS_ERROR_STATUS))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("模型数据库比较异常，详情请查看后台日志。", "DataModelMergePlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }
        String searchText = evt.getText();
        String text = this.getPageCache().get(SEARCH_TEXT);

        TreeView treeView = this.getView().getControl(TREE_VIEW);

        if (searchText.equals(text)) {
            // 1. 根据文本存储的列表获取节点，重用原有列表，循环取值
            String list = this.getPageCache().get(NODE_LIST);
            List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(list, TreeNode.class);
            if (nodeList.size() < 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("已完成搜索，没有找到搜索项。", "DataModelMergePlugin_2", BOS_DATAMODEL_PLUGIN));
                return;
            }

            // The stored index is the next match to focus and is written only when the match list
            // is non-empty.
            int index = Integer.parseInt(this.getPageCache().get(SEARCH_INDEX));
            if (index >= nodeList.size()) {
                index = 0;
            }
            TreeNode treeNode = nodeList.get(index);
            // 2. 树聚焦
            treeView.focusNode(treeNode);

            this.getPageCache().put(SEARCH_INDEX, String.valueOf(index + 1));
        } else {
            // 1. 模糊搜索查找节点，存储为List，根据标记从List取，最大数量限制
            String cacheJson = this.getPageCache().get(TREE_NODE_CACHE);
            TreeNode treeNode = SerializationUtils.fromJsonString(cacheJson, TreeNode.class);
            List<TreeNode> selectNodes = new ArrayList<>(10);
            // Matching is done by getTreeNodeListByText on the cached tree, with 100 passed as the
            // limit.
            List<TreeNode> nodeList = treeNode.getTreeNodeListByText(selectNodes, searchText, 100);

            this.getPageCache().put(SEARCH_TEXT, searchText);
            // The text and result are cached even when nothing matches, so repeating that text
            // hits the empty-list tip without searching again.
            this.getPageCache().put(NODE_LIST, SerializationUtils.toJsonString(nodeList));

            if (nodeList.size() < 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("已完成搜索，没有找到搜索项", "DataModelMergePlugin_2", BOS_DATAMODEL_PLUGIN));
                return;
            }

            // 2. 树聚焦
            TreeNode selectTree = nodeList.get(0);
            // The next index is 1 because match 0 is focused right now.
            this.getPageCache().put(SEARCH_INDEX, String.valueOf(1));
            treeView.focusNode(selectTree);
        }

    }

}
