/*
 * Backs the physical data model designer form. On load it checks that the data center's developer
 * owns the model, takes an edit lock and opens the stored design in the designer control. It then
 * handles the designer's toolbar, table, click and property events. Saving stores the designer
 * content first and validates afterwards, while submitting validates first, compares the model and
 * opens a SQL review form, storing only when that form returns data. Modal dialogs report back
 * through closedCallBack, which dispatches by action id, and the page cache carries the submitted
 * content, the last lock failure message and the modified table members between requests.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;
import kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.designer.dao.DataModelDesignerData;
import kd.bos.designer.dao.DataModelValidator;
import kd.bos.designer.plugin.log.DataModelLogService;
import kd.bos.designer.plugin.log.DataModelLogServiceImpl;
import kd.bos.designer.property.alias.DataModelPropertyConverterFactory;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageCallBackType;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.DataModelDesigner;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.control.events.datamodel.TableClickEvent;
import kd.bos.form.control.events.datamodel.TableClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AbstractMetadataSerializer;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 数据模型设计插件
 *
 */
public class DataModelDesignerPlugin extends AbstractFormPlugin implements DesignerBarListener, TableClickListener, PropertyListener {

    /**
     * Key of the designer control; every handler fetches the same control through it.
     */
    private static final String DATA_MODEL_DESIGNER = "datamodeldesignerap";
    private static final String BOS_MODELASSET_TABLE = "bos_modelasset_table";
    private static final String FORMID_DESIGNER = "bos_modelasset_designer";
    private static final String BOS_DM_SQL = "bos_dm_sql";
    private static final String MODEL_ID = "modelId";
    private static final String MORE_DATA_MODEL = "showModel";
    private static final String ACTION_ID = "actionId";

    /**
     * Toolbar item keys matched in designerBarClick; afterBindData hides the first two when the
     * resource check fails.
     */
    private static final String SAVE = "temporaryStorage";
    private static final String SUBMIT = "submit";
    private static final String HISTORY = "history";

    /**
     * Keys of the result maps returned by DataModelDesignerData and serialized for the result
     * form.
     */
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    /**
     * Close callback action ids; closedCallBack picks its branch by comparing against these,
     * HISTORY_CALL_BACK and PARAM_PROPERTY_EDIT.
     */
    private static final String TABLE_CALL_BACK = "tableClickCallBack";
    private static final String SQL_CALL_BACK = "sqlCallBack";
    private static final String PARAM = "param";

    /**
     * Model type passed to the table dialog and to property converters.
     */
    private static final String MODEL_TYPE = "PhysicalDataModel";

    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String BOS_DEVP_METALOG_NEW = "bos_devp_metalog_new";
    private static final String BOS_DATAMODEL_LOG_LAYOUT = "bos_datamodel_log_layout";
    private static final String HISTORY_CALL_BACK = "historyCallBack";
    private static final String FORM_ID = "formId";

    /**
     * Custom parameter keys shared with the property editing forms opened from
     * click(PropertyEvent).
     */
    public static final String PARAM_MODEL_TYPE = "modeltype";
    public static final String PARAM_ITEM_ID = "itemId";
    public static final String PARAM_PROPERTY_NAME = "propertyName";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_META_TYPE = "metaType";
    public static final String PARAM_CONTEXT = "context";

    /**
     * Action id of the property editing dialog; its return data is written back to the designer.
     */
    public static final String PARAM_PROPERTY_EDIT = "propertyEdit";

    private static final String BOS_DM_MODELLIST = "bos_dm_modellist";

    private static final String BOS_DM_RESULT = "bos_dm_result";
    private static final String WARN = "warn";

    private static final String BOS_DM_SUBMIT = "bos_dm_submit";
    /**
     * Compared as a string, so a multiSelect value counts only when it is the text true.
     */
    private static final String TRUE = "true";
    /**
     * Page cache key holding the message of the last failed lock attempt, later passed to the
     * history list.
     */
    private static final String LOCK_MESSAGE = "lockMessage";

    private static final Log log = LogFactory.getLog(DataModelDesignerPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for toolbar, table, plain click and property events of the
        // designer; without it none of the handlers below fire.
        DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
        designer.addBarListener(this);
        designer.addTableClickListeners(this);
        designer.addClickListener(this);
        designer.addPropertyListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {

        String modelId = getModelId();
        DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
        // resourceCheck also requests the edit lock; when it fails, the save and submit buttons
        // are hidden, but the design is still loaded and shown.
        if (!resourceCheck()) {
            designer.setDesignerBarVisible(false, SAVE, SUBMIT);
        }
        // Loads the stored design as the map the designer control opens, using the model id passed
        // by the opener.
        IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        Map<String, Object> designMeta = reader.loadDesignMeta(modelId);
        designer.open(designMeta);
    }

    @Override
    public void designerBarClick(DesignerBarEvent e) {
        String key = e.getBarItemKey();
        // Keys other than save, submit and history are ignored.
        switch (key) {
            case SAVE:
                saveData();
                break;
            case SUBMIT:
                submitData();
                break;
            case HISTORY:
                showHistory();
                break;
            default:
        }
    }

    @Override
    public void tableClick(TableClickEvent tableClickEvent) {

        // bos_modelasset_table
        String itemId = tableClickEvent.getItemId();
        String tableName = tableClickEvent.getTableName();
        Map<String, Object> param = tableClickEvent.getParam();
        // formShow
        FormShowParameter parameter = new FormShowParameter();
        // Opens the table dialog modally with the click parameters, item id and table name; its
        // return data comes back through TABLE_CALL_BACK.
        parameter.setFormId(BOS_MODELASSET_TABLE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM, param);
        parameter.setCustomParam(PARAM_ITEM_ID, itemId);
        parameter.setCustomParam("tableName", tableName);
        parameter.setCustomParam("modelType", MODEL_TYPE);
        CloseCallBack callBack = new CloseCallBack(this, TABLE_CALL_BACK);
        // The control key on the callback ties the returned data to the designer control that
        // raised the click.
        callBack.setControlKey(((Control) tableClickEvent.getSource()).getKey());
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        ClickEvent event = (ClickEvent) evt;
        Map<String, Object> params = event.getParamsMap();
        // Only the showModel action is handled; other click actions are ignored.
        String actionId = (String) params.get(ACTION_ID);
        if (MORE_DATA_MODEL.equals(actionId)) {
            showDataModel();
        }
    }

    /**
     * 双击属性编辑
     */
    @Override
    public void click(PropertyEvent e) {
        // The form map describes the editor to open: showType ListType selects a list picker, and
        // anything else is handed to FormShowParameter.createFormShowParameter.
        Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get("form");

        FormShowParameter parameter;

        if (openParameter.containsKey("showType") && openParameter.get("showType").equals("ListType")) {
            parameter = createListShowParameter(openParameter);
        } else {
            parameter = FormShowParameter.createFormShowParameter(openParameter);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Item id, property name, current value, context and meta type travel to the editor, and
        // its result returns through PARAM_PROPERTY_EDIT to be set on the designer.
        parameter.setCustomParam(PARAM_ITEM_ID, e.getItemId());
        parameter.setCustomParam(PARAM_PROPERTY_NAME, e.getPropertName());
        parameter.setCustomParam(PARAM_VALUE, e.getParam().get(PARAM_VALUE));
        parameter.setCustomParam(PARAM_CONTEXT, e.getParam().get(PARAM_CONTEXT));
        parameter.setCustomParam(PARAM_META_TYPE, e.getMetaType());
        CloseCallBack callBack = new CloseCallBack(this, PARAM_PROPERTY_EDIT);
        callBack.setControlKey(((Control) e.getSource()).getKey());
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Builds a list picker from the editor description. The list form comes from the list form
     * config of formId, the size defaults to 960 by 580 pixels, and multi selection is on only for
     * the string true. For example, {formId: X, listStyle: any} without modeltype turns lookup off
     * and uses the plain list form instead of the F7 list form.
     */
    private FormShowParameter createListShowParameter(Map<String, Object> openParameter) {

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(openParameter.get(FORM_ID).toString());
        showParameter.setCustomParam("selectaction", "FieldEdit");

        StyleCss css = new StyleCss();
        if (openParameter.containsKey("width")) {
            css.setWidth(openParameter.get("width").toString());
        } else {
            // 默认宽度为960px
            css.setWidth("960px");
        }

        if (openParameter.containsKey("height")) {
            css.setHeight(openParameter.get("height").toString());
        } else {
            // 默认高度为580px
            css.setHeight("580px");
        }

        // The F7 and the plain list form ids both come from this one config.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(openParameter.get(FORM_ID).toString());
        showParameter.setFormId(formConfig.getF7ListFormId());
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        boolean isMultiSelect = false;
        if (openParameter.containsKey("multiSelect") && openParameter.get("multiSelect").equals(TRUE)) {
            isMultiSelect = true;
        }

        showParameter.setMultiSelect(isMultiSelect);
        showParameter.setShowTitle(false);

        // modeltype wins over listStyle: when both are present, the picker stays a lookup on the
        // F7 list form.
        if (openParameter.containsKey(PARAM_MODEL_TYPE)) {
            String formPara = openParameter.get(PARAM_MODEL_TYPE).toString();
            showParameter.setCustomParam(PARAM_MODEL_TYPE, formPara);
        } else if (openParameter.containsKey("listStyle")) {
            showParameter.setLookUp(false);
            showParameter.setFormId(formConfig.getListFormId());
        }
        return showParameter;
    }

    /**
     * 属性转换
     */
    @Override
    public void getPropertyAlias(PropertyEvent e) {
        // Asks a converter chosen by the editor form id to turn the raw value into a display
        // alias, then sends item id, meta type, property name, value and alias back to the
        // designer. When the factory returns no converter for the form id, nothing is sent.
        Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get("form");
        String formId = (String) openParameter.get(FORM_ID);

        IPropertyConverter converter = DataModelPropertyConverterFactory.create(formId);
        if (converter != null) {
            Map<String, Object> para = new HashMap<>();
            // Context, item id and model type are all given to the converter before convert is
            // called.
            converter.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
            Object value = e.getParam().get(PARAM_VALUE);
            converter.setModelType(MODEL_TYPE);
            Object alias = converter.convert(value);
            para.put(PARAM_ITEM_ID, e.getItemId());
            para.put(PARAM_META_TYPE, e.getMetaType());
            para.put(PARAM_PROPERTY_NAME, e.getPropertName());
            para.put(PARAM_VALUE, value);
            para.put("alias", alias);
            // The event source is the designer itself, so the alias is pushed to the control that
            // asked for it.
            DataModelDesigner designer = (DataModelDesigner) e.getSource();
            designer.setProperty(para);
        }
    }

    /**
     * temporaryStorage
     */
    private void saveData() {
        // Stops when the resource, permission or environment checks fail; each check has already
        // shown its own message.
        if (!validator()) {
            return;
        }
        DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
        Map<String, Object> content = designer.getContent();
        DataModelDesignerData designerData = new DataModelDesignerData();
        // Saves the designer content for this model before any validation, so the stored design is
        // updated even when the validation below then reports errors.
        Map<String, Object> result = designerData.save(content, null, getModelId());
        String message = (String) result.get(MESSAGE);
        if ((Boolean) result.get(SUCCESS)) {


            getView().showSuccessNotification(message);
            IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
            // The metadata is rebuilt from the same content to flag modified members and validate
            // it.
            PDMEntityMetadata pdmMetadata = writer.convertToMetadata(content);

            // Runs before the validator is created, so the metadata it receives already carries
            // the modified flags.
            updateModelModifiedStatus(pdmMetadata);
            //数据模型校验
            DataModelValidator validator = new DataModelValidator(pdmMetadata);
            // Validation records its findings on pdmMetadata; level 1 is treated as a warning and
            // level 2 as an error.
            validator.validatorDataModel();

            //success,message,warnMessage
            List<DataModelValidatorInfo> warnInfo = new ArrayList<>();
            if (!pdmMetadata.getValidatorInfos().isEmpty()) {
                // 不只有warn
                if (!pdmMetadata.getValidatorInfos().stream().allMatch(error -> error.getLevel() == 1)) {
                    List<DataModelValidatorInfo> errors = pdmMetadata.getValidatorInfos().stream().filter(info -> info.getLevel() == 2).collect(Collectors.toList());
                    result = new HashMap<>();
                    result.put(SUCCESS, false);
                    result.put(MESSAGE, errors);
                    if (!errors.isEmpty()) {
                        showResult(result);
                    }
                    return;
                }
                // Only warnings remain at this point, so all findings are collected.
                warnInfo.addAll(pdmMetadata.getValidatorInfos());
            }
            // The map from save is reused, keeping its message. The result form opens only when
            // there are warnings; otherwise, the success notification shown earlier is the only
            // feedback.
            result.put(SUCCESS, true);
            if (!warnInfo.isEmpty()) {
                result.put(WARN, true);
                result.put("warnMessage", warnInfo);
                showResult(result);
            }
        } else {
            getView().showErrorNotification(message);
        }
    }


    /**
     * submit
     */
    private void submitData() {
        if (!validator()) {
            return;
        }

        DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
        Map<String, Object> content = designer.getContent();

        IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
        // Unlike saving, the content is converted and validated before anything is stored.
        PDMEntityMetadata pdmMetadata = writer.convertToMetadata(content);

        //数据模型校验
        updateModelModifiedStatus(pdmMetadata);
        DataModelValidator validator = new DataModelValidator(pdmMetadata);
        validator.validatorDataModel();
        Map<String, Object> res = new HashMap<>(4);
        // 存在非warn的校验信息时提交失败
        if (!pdmMetadata.getValidatorInfos().isEmpty() && !pdmMetadata.getValidatorInfos().stream().allMatch(error->error.getLevel()==1)) {
          List<DataModelValidatorInfo> errors = pdmMetadata.getValidatorInfos().stream().filter(error -> error.getLevel() == 2)
                    .collect(Collectors.toList());

            res.put(SUCCESS, false);
            res.put(MESSAGE, errors);
            //校验提醒
            showValidatorInfo(res);
            return;
        }

        String id = pdmMetadata.getId();
        // Deploy files of the model as currently stored serve as the baseline; the first entry
        // supplies the old XML for the comparison, so this list must not be empty.
        List<DeployFile> baseDeployFile = DeployPDMMetadataDao.getDataModelDeployFile(id);
        List<DataModelDesignMeta> dataModelDesignMetas = writer.convertToMDesignMeta(pdmMetadata);
        // The writer's list holds the entity design meta first and, when present, the diagram
        // design meta second; a single-entry list means there is no diagram.
        DataModelDesignMeta diagramDesignMeta = dataModelDesignMetas.size() > 1 ? dataModelDesignMetas.get(1) : null;
        // Null text fields are replaced by empty strings before the deploy files are generated
        // from these metas.
        handlerDesignMeta(dataModelDesignMetas.get(0));
        handlerDesignMeta(diagramDesignMeta);
        List<DeployFile> currentDeployFile = DeployPDMMetadataDao.getDataModelMetadata(dataModelDesignMetas.get(0), diagramDesignMeta);

        String lastXml = baseDeployFile.get(0).getFileContent();
        // A null deploy file list yields an empty current XML rather than failing.
        String currentXml = currentDeployFile == null ? "" : currentDeployFile.get(0).getFileContent();

        Map<String, Map<String, String>> sqlParameter;
        // The comparison produces the SQL parameters shown on the submit form. If it throws, the
        // error is shown and logged, and nothing is cached or opened.
        try {
            PDMModelCompare pdModelCompare = new PDMModelCompare();
            sqlParameter = pdModelCompare.comparePDModel(pdmMetadata);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            log.error(e);
            return;
        }

        // sql
        getPageCache().put("submitContent", SerializationUtils.toJsonString(content));
        Map<String, Object> dmMeta = (Map<String, Object>) content.get("dmmeta");
        String number = (String) dmMeta.get("Number");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DM_SUBMIT);
        parameter.setCustomParam("openType", "designer");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, SQL_CALL_BACK));
        parameter.setCustomParam("number", number);
        parameter.setCustomParam("lastXml", lastXml);
        parameter.setCustomParam("currentXml", currentXml);
        // The two captions label the baseline and current XML on the submit form's comparison.
        parameter.setCustomParam("oldCommitId", ResManager.loadKDString("基准模型", "DataModelDesignerPlugin_7", BOS_DATAMODEL_PLUGIN));
        parameter.setCustomParam("newCommitId", ResManager.loadKDString("当前模型", "DataModelDesignerPlugin_8", BOS_DATAMODEL_PLUGIN));
        parameter.setCustomParam("sqlParameter", sqlParameter);
        getView().showForm(parameter);
    }

    /**
     * Replaces null master id, product, type and description, and for entity design metas the
     * product version, with empty strings. A null meta, as when there is no diagram, is skipped.
     */
    private void handlerDesignMeta(DataModelDesignMeta designMeta) {
        if (designMeta == null) {
            return;
        }
        if (designMeta.getMasterId() == null) {
            designMeta.setMasterId("");
        }
        if (designMeta.getProduct() == null) {
            designMeta.setProduct("");
        }
        if (designMeta.getType() == null) {
            designMeta.setType("");
        }
        if (designMeta.getDescription() == null) {
            designMeta.setDescription("");
        }
        if (designMeta instanceof PDMEntityDesignMeta && ((PDMEntityDesignMeta) designMeta).getProductVer() == null) {
            ((PDMEntityDesignMeta) designMeta).setProductVer("");
        }
    }

    /**
     * Serializes the metadata with a PhysicalDataModel serializer as diff XML, passing no base
     * metadata and false to buildDiffXml.
     */
    private String buildXml(PDMEntityMetadata metadata) {
        AbstractMetadataSerializer serializer = new MetadataSerializer("PhysicalDataModel");
        return serializer.buildDiffXml(metadata, null, false);
    }

    /**
     * Decides how a result map is shown. Success without warn shows nothing, and success with warn
     * opens the result form. Failure opens the result form when MESSAGE is a list and otherwise
     * shows its text as an error notification; a missing SUCCESS counts as failure.
     */
    private void showValidatorInfo(Map<String, Object> result) {
        boolean isSuccess = false;
        boolean isWarn = false;
        if (result.get(SUCCESS) != null && (Boolean) result.get(SUCCESS)) {
            isSuccess = true;
            // success.warn （warn/error）
            if (result.get(WARN) != null && (Boolean) result.get(WARN)) {
                isWarn = true;
            }
        } else {
            Object errorList = result.get(MESSAGE);
            if (!(errorList instanceof List)) {
                getView().showErrorNotification(errorList.toString());
                return;
            }
        }

        if (isWarn || !isSuccess) {
            showResult(result);
        }
    }

    /**
     * The whole map, including lists of validator infos, is serialized to one JSON string that the
     * result form reads from its params parameter.
     */
    private void showResult(Map<String, Object> result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DM_RESULT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        String params = SerializationUtils.toJsonString(result);
        parameter.setCustomParam("params", params);
        getView().showForm(parameter);
    }

    /**
     * Opens the model's history list at 880 by 600 pixels and passes the gray, production,
     * deploying and developer flags plus the last lock failure message as custom parameters. A
     * restore chosen there is reported back through HISTORY_CALL_BACK.
     */
    private void showHistory() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BOS_DATAMODEL_LOG_LAYOUT);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("880px");
        styleCss.setHeight("600px");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("模型历史记录", "DataModelDesignerPlugin_4", BOS_DESIGNER_PLUGIN));
        parameter.setCloseCallBack(new CloseCallBack(this, HISTORY_CALL_BACK));

        // dataModel
        parameter.setCustomParam("dataModel", TRUE);
        parameter.setCustomParam("id", getModelId());
        parameter.setCustomParam("gray", AppGroupUtils.isGrayGroup());
        parameter.setCustomParam("prod", EnvTypeHelper.isProductEnv());
        parameter.setCustomParam("deploy", EnvTypeHelper.isDeploying());
        boolean currentIsvBlank = isCurrentIsvBlank();
        boolean isvIsSame = checkIsvIsSame();

        parameter.setCustomParam("currentIsvIsBank", currentIsvBlank);
        parameter.setCustomParam("isvIsSame", isvIsSame);
        // Null when the last lock attempt in this page succeeded or none has been made.
        parameter.setCustomParam(LOCK_MESSAGE, getPageCache().get(LOCK_MESSAGE));
        getView().showForm(parameter);
    }

    /**
     * True when the developer registered for the current data center matches the one recorded on
     * the stored model; the design meta is reloaded on every call.
     */
    private boolean checkIsvIsSame() {
        IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        DataModelDesignMeta designMeta = reader.loadEntityDesignMeta(getModelId());
        String metadataIsv = designMeta.getIsv();
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.equals(currentIsv, metadataIsv)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the checks in order and stops at the first failure: developer ownership plus edit lock,
     * modify permission on the model list, gray group, production environment, then deployment in
     * progress. The lock is therefore requested before permission is checked.
     */
    private boolean validator() {
        if (!resourceCheck()) {
            return false;
        }
        if (!hasPermission()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“数据模型列表”的“修改”权限，请联系管理员。",
                            "DataModelDesignerPlugin_6", BOS_DATAMODEL_PLUGIN));
            return false;
        }

        // gray
        if (AppGroupUtils.isGrayGroup()) {
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑数据模型。", "DataModelDesignerPlugin_0", BOS_DATAMODEL_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return false;
        }

        if (isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑数据模型。",
                    "DataModelDesignerPlugin_1", BOS_DATAMODEL_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return false;
        }

        if (EnvTypeHelper.isDeploying()) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。",
                    "DataModelDesignerPlugin_2", BOS_DATAMODEL_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Gives the designer every other data model. The current model is removed, and each remaining
     * one becomes a single-entry map of id to name, so models a and b give [{a: nameA}, {b:
     * nameB}].
     */
    private void showDataModel() {
        List<DataModelDesignMeta> dataModelDesignMeta = PDMDesignMetaDao.getDataModelDesignMeta(true);
        dataModelDesignMeta.removeIf(designMeta -> getModelId().equals(designMeta.getId()));
        List<Map<String, Object>> dataModel = new ArrayList<>(dataModelDesignMeta.size());
        Map<String, Object> meta;
        for (DataModelDesignMeta designMeta : dataModelDesignMeta) {
            meta = new LinkedHashMap<>(2);
            String modelId = designMeta.getId();
            String name = designMeta.getName();
            meta.put(modelId, name);
            dataModel.add(meta);
        }
        DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
        designer.setDataModel(dataModel);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();
        // Table dialog results replace the table information in the designer.
        if (TABLE_CALL_BACK.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
            designer.setTableInfo(returnData);
        } else if (SQL_CALL_BACK.equals(actionId) && e.getReturnData() != null) {
            // Relies on submitData having cached the content just before it opened the submit
            // form.
            Map<String, Object> content = SerializationUtils.fromJsonString(getPageCache().get("submitContent"), Map.class);
            DataModelDesignerData designerData = new DataModelDesignerData();
            Map<String, Object> res = designerData.submit(content);
            if ((Boolean) res.get(SUCCESS)) {
                String msg = (String) res.get(MESSAGE);

                //生成数据字典
                try {
                    IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
                    List<PDMEntityMetadata> pdmMetadataList = new ArrayList<>(1);
                    pdmMetadataList.add(writer.convertToMetadata(content));
                    PDMDesignMetaDao.genDictionary(pdmMetadataList);
                } catch (Exception ex) {
                    msg += ResManager.loadKDString("生成数据字典失败。", "DataModelDesignerPlugin_9", BOS_DATAMODEL_PLUGIN) + "error：" + ex.getMessage();
                }
                getView().showSuccessNotification(msg);

                //提交日志
                Map<String, Object> result = (Map<String, Object>) e.getReturnData();
                Map<String, String> sqlMap = (Map<String, String>) result.get("sqlMap");
                Map<String, Object> dmMeta = (Map<String, Object>) content.get("dmmeta");
                String id = (String) dmMeta.get("Id");
                String number = (String) dmMeta.get("Number");
                String bizAppId = (String) dmMeta.get("BizAppId");
                String submit = (String) result.get("submit");
                String description = (String) result.get("description");
                // Logs the submit with the model id and number from the content and the submit
                // text and description returned by the form; writeLog handles its own errors.
                writeLog(id, number, submit, description);
            } else {
                getView().showErrorNotification((String) res.get(MESSAGE));
            }
        } else if (HISTORY_CALL_BACK.equals(actionId) && e.getReturnData() != null) {
            Map<String, Object> res = (Map<String, Object>) e.getReturnData();
            String action = (String) res.get("action");
            // Only restore actions are handled; a successful restore triggers the client's
            // f5Refresh action so the page is refreshed, and a failure shows the returned message.
            if (StringUtils.equals("restore", action)) {
                String status = (String) res.get("status");
                if (StringUtils.equals(SUCCESS, status)) {
                    IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                    proxy.addAction("f5Refresh", null);
                } else {
                    String message = (String) res.get(MESSAGE);
                    getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败：%s。", "DataModelDesignerPlugin_5", BOS_DATAMODEL_PLUGIN), message));
                }
            }
        } else if (PARAM_PROPERTY_EDIT.equals(actionId) && e.getReturnData() != null) {
            DataModelDesigner designer = getView().getControl(DATA_MODEL_DESIGNER);
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // Property editor results are written straight back to the designer.
            designer.setProperty(returnData);
        }
    }

    /**
     * Errors while writing the log are logged with their stack trace and not rethrown, so the
     * success notification already shown stands.
     */
    private void writeLog(String id, String number, String submit, String description) {
        try {
            DataModelLogService logService = new DataModelLogServiceImpl();
            logService.addDataModelLog(id, number, submit, description);
        } catch (Exception e) {
            log.error("保存数据模型提交日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * True when no developer is registered for the current data center.
     */
    private boolean isCurrentIsvBlank() {
        String currentIsv = ISVService.getISVInfo().getId();
        return StringUtils.isBlank(currentIsv);
    }

    private boolean isProductEnv() {
        return EnvTypeHelper.isProductEnv();
    }

    /**
     * Concatenates the error texts and turns every full-width period except the final character
     * into a full-width comma, so ['A。', 'B。'] gives 'A，B。'.
     */
    private String buildMsg(List<ErrorInfo> errorList) {
        List<String> list = new ArrayList<>(10);
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        StringBuilder sb = new StringBuilder();
        for (String c : list) {
            sb.append(c);
        }

        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == '。') {
                sb.setCharAt(i, '，');
            }
        }

        return sb.toString();
    }


    /**
     * The model id is set by the opener as the modelId custom parameter; every load, lock and
     * ownership check here uses it.
     */
    private String getModelId() {
        return (String) getView().getFormShowParameter().getCustomParam(MODEL_ID);
    }


    /**
     * Fails with a message when no developer is registered for the data center or when the stored
     * model belongs to another developer. Only when both match does it request the edit lock,
     * whose own failure is reported inside requireLock.
     */
    private boolean resourceCheck() {

        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。",
                    "DesignerData_1", BOS_DESIGNER_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return Boolean.FALSE;
        }

        IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        DataModelDesignMeta designMeta = reader.loadEntityDesignMeta(getModelId());
        String metadataIsv = designMeta.getIsv();
        if (StringUtils.equals(currentIsv, metadataIsv)) {
            if (!requireLock(designMeta.getId())) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        String errorMsg = ResManager.loadKDString("资源不属于当前开发商，不支持修改。",
                "DataModelDesignerPlugin_3", BOS_DATAMODEL_PLUGIN);
        getView().showErrorNotification(errorMsg);
        return Boolean.FALSE;

    }

    /**
     * 判断权限
     */
    private boolean hasPermission() {
        // Checks the current user against the model list entity for this form's app, passing 0L
        // and a fixed item string; checkPermission must return exactly 1 to count as granted.
        long userId = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getAppId();
        return 1 == PermissionServiceHelper.checkPermission(userId, 0L, appId, BOS_DM_MODELLIST, "4715a0df000000ac");
    }

    /**
     * 添加互斥锁
     *
     * @param modelId 模型id
     * @return true false
     */
    private boolean requireLock(String modelId) {
        // Requests a modify lock on the model for the designer form; on failure, MutexHelper
        // writes the reason into errorMsg.
        StringBuilder errorMsg = new StringBuilder();
        MutexLockInfo lockInfo = new MutexLockInfo(
                modelId, "", "", FORMID_DESIGNER, "modify", true, "DataModelDesigner");
        boolean success = MutexHelper.require(getView(), lockInfo, errorMsg);
        // When the existing lock is held by the same user for the modify operation, a confirm box
        // offers Try later and Force kick out. Its answer goes to DMDesignerConfirmCallBackPlugin
        // along with the entity, operation and object ids as JSON. Any other holder only produces
        // an error notification.
        if (!success) {
            Map<String, String> lockedInfo = getLockInfo(FORMID_DESIGNER,
                    "modify", modelId);
            if (!CollectionUtils.isEmpty(lockedInfo)
                    && StringUtils.equals(RequestContext.get().getUserId(), lockedInfo.get("userid"))
                    && StringUtils.equals("modify", lockedInfo.get("opkey"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("稍后再试", "BillController_0", "bos-form-mvc"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("强制踢出", "BillController_1", "bos-form-mvc"));
                Map<String, String> lockedRequireInfo = new HashMap<>(16);
                lockedRequireInfo.put("MUTEX_ENTITY_KEY", FORMID_DESIGNER);
                lockedRequireInfo.put("MUTEX_OPER_KEY", "modify");
                lockedRequireInfo.put("MUTEX_OBJ_ID", modelId);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "lockedConfirm", DMDesignerConfirmCallBackPlugin.class.getName(), MessageCallBackType.Class);
                getView().showConfirm(errorMsg.toString(), null, MessageBoxOptions.YesNo, null,
                        confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(lockedRequireInfo));
            } else {
                getView().showErrorNotification(errorMsg.toString());
            }
        }
        // The cached message is cleared on success and set on failure, so the history list sees
        // the outcome of the latest attempt.
        String lockMessage = success ? null : errorMsg.toString();
        getPageCache().put(LOCK_MESSAGE, lockMessage);
        return success;
    }

    /**
     * Looks up who holds the lock on the object in the mutex group of the entity and operation.
     * Blank arguments or a lookup error give an empty map, and try-with-resources closes the
     * DataMutex either way.
     */
    private Map<String, String> getLockInfo(String entityKey, String operationKey,
                                            String objId) {
        if (StringUtils.isNotBlank(entityKey)
                && StringUtils.isNotBlank(objId) && StringUtils.isNotBlank(operationKey)) {
            String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
            try (DataMutex dataMutex = DataMutex.create()) {
                return dataMutex.getLockInfo(objId, groupId, entityKey);
            } catch (Exception e) {
                log.warn(e);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Reads the MODIFIEDPROP page cache entry, a JSON map from table name to names of modified
     * members, and flags matching columns, indexes and primary keys in every table of every
     * package. For {t_a: [fname, pk_t_a]}, table t_a gets its fname column flagged, and its
     * primary key flagged when its pk name is pk_t_a. A missing or empty entry leaves the metadata
     * unchanged.
     */
    private void updateModelModifiedStatus(PDMEntityMetadata pdmMetadata) {
        String modifiedStr = getPageCache().get("MODIFIEDPROP");
         if (modifiedStr == null) {
             return;
         }

        Map<String, List<String>> modifiedPropMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(modifiedStr, Map.class);
        if (modifiedPropMap.isEmpty()) {
            return;
        }
        for (DMPackageAp pkg : pdmMetadata.getPackageAps()) {
            List<TableAp> tableAps = pkg.getTableAps();
            for (TableAp tableAp : tableAps) {
                // Tables absent from the map or with an empty list are skipped; names must match
                // exactly.
                List<String> propList = modifiedPropMap.get(tableAp.getTableName());
                if (propList == null || propList.isEmpty()) {
                    continue;
                }

                for (ColumnAp col : tableAp.getColumns()) {
                    if (propList.contains(col.getColumnName())) {
                        col.setModified(true);
                    }
                }

                for (IndexAp indexAp : tableAp.getIndexs()) {
                    if (propList.contains(indexAp.getIndexName())) {
                        indexAp.setModified(true);
                    }
                }

                PrimaryKeyAp pkAp = tableAp.getPrimaryKey();
                if (pkAp != null && propList.contains(pkAp.getPk())) {
                    pkAp.setModified(true);
                }
            }
        }
    }
}
