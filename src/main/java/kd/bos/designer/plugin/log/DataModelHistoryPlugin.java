/*
 * List plugin for the history records of a data model: it filters the list to one model id, newest
 * first, and drives four buttons. Compare opens a modal diff form for two selected records, or for
 * one record against the deployed model. The sql button runs the same selection through
 * PDMModelCompare and hands the result to the parent. Restore checks environment flags and the
 * lock message, stores the chosen record's XML in the page cache and asks for confirmation;
 * confirmCallBack then deploys that XML, deletes the design model and writes a log. Close and a
 * confirmed restore return an action map to the parent before closing.
 */
package kd.bos.designer.plugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.metadata.dao.PDMEntityMetaBuilder;
import kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DB;
import kd.bos.designer.plugin.PDMModelCompare;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

/**
 * 数据实体历史修改记录
 *
 */
public class DataModelHistoryPlugin extends AbstractListPlugin {

    private final static Log log = LogFactory.getLog(DataModelHistoryPlugin.class);

    /**
     * Custom params arrive as strings, so flags read through this constant are compared against
     * the literal; any other value, including null, counts as false.
     */
    private static final String TRUE = "true";
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String CLOSE = "close";
    private static final String RESTORE = "restore";
    private static final String COMPARE = "compare";
    private static final String DATA_MODEL = "dataModel";
    /**
     * Page-cache key that carries the XML chosen in restoreMeta over to confirmCallBack after the
     * dialog closes.
     */
    private static final String XML = "xml";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    private static final String LOCK_MESSAGE = "lockMessage";
    private static final String MODEL_LIST = "modelList";
    private static final String SQL = "sql";
    /**
     * Callback id that ties the restore confirmation to confirmCallBack; other confirm dialogs are
     * ignored there.
     */
    private static final String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String BOS_DEVP_METADATADIFF = "bos_devp_metadatadiff";
    private static final String BOS_DATAMODEL_PLUGIN="bos-datamodel-plugin";


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CLOSE, RESTORE, COMPARE, SQL);
    }

    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(false, new String[]{"filtercontainerap", ""});
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // An openType of modelList shows only the sql button of the three. Any other value,
        // including none, shows compare and restore and hides sql.
        String type = (String) parameter.getCustomParam("openType");
        if(MODEL_LIST.equals(type)){
            getView().setVisible(false, COMPARE, RESTORE);
        }else {
            getView().setVisible(false, SQL);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String isDataModel = (String) parameter.getCustomParam(DATA_MODEL);
        // The list is restricted to the model given in the id param only when dataModel is true;
        // otherwise no extra filter or ordering is applied.
        if(TRUE.equals(isDataModel)){
            String id = (String) parameter.getCustomParam("id");
            e.getQFilters().add(new QFilter("modelid","=",id));
            e.setOrderBy("operatetime desc");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Keys not listed below are ignored, and only close builds the result map it passes to the
        // parent.
        String key = source.getKey();
        Map<String, Object> result = new HashMap<>();
        if (CLOSE.equals(key)) {
            result.put("action", "close");
            this.getView().returnDataToParent(result);
            this.getView().close();
        } else if (RESTORE.equals(key)) {
            restoreMeta();
        } else if (COMPARE.equals(key)) {
            compareDataModel(false);
        }else if (SQL.equals(key)) {
            compareDataModel(true);
        }
    }

    /**
     * Parses both model XMLs, compares last against current, and returns the current model's
     * number, sqlParameter, modelId and bizAppId to the parent before closing. If either XML
     * cannot be built, or the comparison map is empty, the view shows a notification and stays
     * open.
     */
    private void buildSql(String lastModel, String currentModel){
        PDMEntityMetadata lastEntityMeta = PDMEntityMetaBuilder.buildPDMEntityMetadata(lastModel);
        PDMEntityMetadata currentEntityMeta = PDMEntityMetaBuilder.buildPDMEntityMetadata(currentModel);
        if (currentEntityMeta == null || lastEntityMeta == null) {
            getView().showErrorNotification(ResManager.loadKDString("生成脚本失败，未找到当前模型文件。", "DataModelHistoryPlugin_3", BOS_DATAMODEL_PLUGIN));
            return;
        }
        PDMModelCompare compare = new PDMModelCompare();

        String number = currentEntityMeta.getNumber();
        Map<String, Object> res = new HashMap<>(2);
        res.put("number", number);
        Map<String, Map<String, String>> sqlParameter= compare.comparePDModel(lastEntityMeta, currentEntityMeta);
        if (sqlParameter.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("选中的模型之间无差异，请确认后重试。", "DataModelHistoryPlugin_4", BOS_DATAMODEL_PLUGIN));
            return;
        }
        res.put("sqlParameter", sqlParameter);

        res.put("modelId", currentEntityMeta.getId());
        res.put("bizAppId", currentEntityMeta.getBizappId());
        getView().returnDataToParent(res);
        getView().close();
    }

    /**
     * With one selected row, the record is compared with the deployed model: the record becomes
     * the last side and the deployed file, with its version, becomes the current side. With two
     * rows, the first is current and the second is last, and they are swapped when needed so last
     * never has the higher version. For example, rows at versions 5 and 8 selected in that order
     * give last = 5 and current = 8.
     */
    private void compareDataModel(boolean isBuildSql) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()!=2 && selectedRows.size()!=1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条或者两条记录。", "DataModelHistoryPlugin_5", BOS_DATAMODEL_PLUGIN));
            return;
        }

        //最新的数据实体
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        Long pkId = (Long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
        DataModelLog dataModelLog = DataModelLogDao.getDataModelLog(pkId);
        // A null log gives null XML and version 0.
        String current = dataModelLog==null?null:dataModelLog.getXml();
        long currentVersion = dataModelLog==null?0:dataModelLog.getVersion();
        if (selectedRows.size() == 1) {
            DeployMetadata dataModelMetadata = DeployPDMMetadataDao.getDataModelMetadata(id);
            long lastVersion = currentVersion;
            String last = current;
            currentVersion = dataModelMetadata.getVersion();
            current = dataModelMetadata.toDeployFile("").getFileContent();

            if(isBuildSql){
                buildSql(last, current);
                return;
            }
            showMerge(last, current, lastVersion, currentVersion,
                dataModelMetadata.getDesignMetas().get(0).getNumber());
            return;
        }

        Long lastPkId = (Long) billList.getSelectedRows().get(1).getPrimaryKeyValue();
        DataModelLog lastDataModelLog = DataModelLogDao.getDataModelLog(lastPkId);
        String last = lastDataModelLog==null?null:lastDataModelLog.getXml();
        long lastVersion = lastDataModelLog==null?0:lastDataModelLog.getVersion();
        // The diff form's file name uses the second selected record's number, or an empty string
        // when that record is null.
        String number=  (lastDataModelLog==null?"":lastDataModelLog.getNumber());

        if(currentVersion<lastVersion){
            String temp = current;
            current = last;
            last = temp;
            long tempVersion = currentVersion;
            currentVersion = lastVersion;
            lastVersion = tempVersion;
        }
        if(isBuildSql){
            buildSql(last, current);
            return;
        }

        showMerge(last, current, lastVersion, currentVersion, number);
    }

    /**
     * Order matters: environment checks run first, then exactly one row must be selected. After
     * that, a lock message passed in by the opener blocks the restore and is shown as the error.
     */
    private void restoreMeta() {
        if(!isCanRestore()) return;
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()!=1){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "DataModelHistoryPlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }
        Object param = this.getView().getFormShowParameter().getCustomParam(LOCK_MESSAGE);
        if (param != null) {
            this.getView().showErrorNotification((String) param);
            return;
        }

        Long pkId = (Long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
        DataModelLog metaLog = DataModelLogDao.getDataModelLog(pkId);
        //最新的dym端
        String xml = metaLog.getXml();
        // The XML is kept in the page cache because the deploy itself happens later, in the
        // separate confirmCallBack handler.
        this.getPageCache().put(XML, xml);
        this.getView().showConfirm(ResManager.loadKDString("确定要将当前版本数据模型还原至数据库吗？", "DataModelHistoryPlugin_1", BOS_DATAMODEL_PLUGIN),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(RESTORE_CONFIRM_CALLBACK));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on the restore callback answered with Yes; a No answer leaves the view open
        // with nothing changed.
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult()) ) {
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            String xml = this.getPageCache().get(XML);
            Map<String, Object> result = new HashMap<>(2);
            result.put("action", "restore");
            // Deploy, design-model delete and log run in that order. An exception from any step
            // stops the rest and returns status error with its message, and the view closes either
            // way.
            try {
                MetadataDao.deployMetadata(xml,null, null);
                PDMDesignMetaDao.deleteModelById(id);
                writeLog(id, MetadataDao.getNumberById(id));
                result.put(STATUS, SUCCESS);
            } catch (Exception e) {
                log.error(e);
                result.put(STATUS, ERROR);
                result.put(MESSAGE, e.getMessage());
            }
            getView().returnDataToParent(result);
            getView().close();
        }
    }

    /**
     * Opens the diff form modally. lastXml goes under lastDym and currentXml under baseDym, the
     * versions are passed as strings, and the file path is built from the number, e.g. number t_a
     * gives /t_a.kpdm.
     */
    private void showMerge(String lastXml, String currentXml, long oldCommitId, long newCommitId, String number) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METADATADIFF);
        // 设置弹窗方式为模式对话框
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("newCommitId", String.valueOf(newCommitId));
        parameter.setCustomParam("oldCommitId", String.valueOf(oldCommitId));
        //最新的dym端
        parameter.setCustomParam(LAST_DYM, lastXml);
        //基准dym端
        parameter.setCustomParam(BASE_DYM, currentXml);
        parameter.setCustomParam("filePath", "/" + number + ".kpdm");

        parameter.setCustomParam("isNotShowTree", TRUE);
        this.getView().showForm(parameter);
    }

    /**
     * Errors while writing the log are caught and only logged, so a restore that has already
     * deployed still reports success.
     */
    private void writeLog(String modelId, String formNumber) {
        try {
            DB.genGlobalLongId();
            //保存日志
            DataModelLogService logService = new DataModelLogServiceImpl();
            logService.addDataModelLog(modelId,null,null,null);
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Each of these helpers returns true only when its custom param is the string true.
     */
    private boolean isPrintModel(){
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isPrintModel"));
    }

    private boolean isDesignerMetaLog(){
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("designerMetaLog"));
    }

    private boolean isBizObjExt(){
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
    }

    /**
     * 是否可还原
     */
    private boolean isCanRestore() {
        // Checks run in the order gray, prod, deploy, currentIsvIsBank, isvIsSame; the first that
        // fails shows its message and returns false. Each flag is unboxed directly from a Boolean
        // custom param, so all five must be supplied by the opener.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        boolean gray = (Boolean) parameter.getCustomParam("gray");
        if (gray) {
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean prod = (Boolean) parameter.getCustomParam("prod");
        if (prod) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean deploy = (Boolean) parameter.getCustomParam("deploy");
        if (deploy) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean currentIsvBlank = (Boolean) parameter.getCustomParam("currentIsvIsBank");
        if (currentIsvBlank) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "MetaDataLogRestorePlugin_4", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean isvIsSame = (Boolean) parameter.getCustomParam("isvIsSame");
        if (!isvIsSame) {
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，不支持还原。", "DataModelHistoryPlugin_2", BOS_DATAMODEL_PLUGIN);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        return true;
    }
}
