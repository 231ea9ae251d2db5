/*
 * Backs the dialog that creates a new data model or extends an existing one. When the form opens,
 * afterCreateNewData fills the ISV field, and for the "extend" create type it pre-fills fields
 * from the caller's custom parameters. Edits to the number or business app go through
 * propertyChanged, which normalises the number or fills in the product and database route. OK runs
 * check and numberCheck, then buildCreateParam (via genModelId) drives a blank-metadata build that
 * is saved in one transaction, and the result map goes back to the parent view.
 */
package kd.bos.designer.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DataModelDesignerData;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 数据模型创建页面
 *
 */
public class DataModelCreatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log log = LogFactory.getLog(DataModelCreatePlugin.class);
    protected static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    protected static final String OK = "ok";
    protected static final String CANCEL = "cancel";

    protected static final String ISV = "isv";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String BIZAPP = "bizapp";
    protected static final String INDUSTRY = "industry";
    protected static final String PRODUCT = "product";
    protected static final String DBMS = "dbms";
    protected static final String SOURCE_MODEL = "sourcemodel";
    protected static final String DESCRIPTION = "description";

    protected static final String SUCCESS = "success";
    protected static final String MESSAGE = "message";
    /**
     * ISV codes that setProduct maps to a product code; an app whose ISV is not listed gets a null
     * product.
     */
    private static List<String> kingdeeIsv = new ArrayList<String>(2);

    static {
        kingdeeIsv.add("kingdee");
        kingdeeIsv.add("kdxk");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners the OK and Cancel buttons would never reach click.
        this.addClickListeners(new String[]{OK, CANCEL});
        BasedataEdit bizApp = this.getView().getControl(BIZAPP);
        // The plugin itself is the listener, so beforeF7Select can narrow the business-app
        // selection list.
        bizApp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The ISV is kept on the model because buildCreateParam and genModelId read it back from
        // there rather than from the service.
        String isv = ISVService.getISVInfo().getId();
        this.getModel().setValue(ISV, isv);

        String createType = (String) this.getView().getFormShowParameter().getCustomParam("createType");
        // In "extend" mode the caller passes the parent model's id, number, name, description and
        // app as custom parameters, and the new model's fields are derived from them.
        if("extend".equals(createType)){
            String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
            String number = (String)this.getView().getFormShowParameter().getCustomParam(NUMBER);
            String oriModelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
            this.getModel().setValue(SOURCE_MODEL, number);
            this.getView().setVisible(Boolean.TRUE,SOURCE_MODEL);
            // ISV codes are compared without regard to case. For example, ISV "abc" and parent
            // number "m1" give "abc_m1_ext", and for the one ISV compared here the result is
            // "m1_ext". Either result is then passed to autoFormNumber with the "_ext" suffix and
            // the parent model id.
            if(!"kingdee".equalsIgnoreCase(isv)) {
                number = String.format("%s_%s_%s", isv, number, "ext");
            }else{
                number = String.format("%s_%s", number, "ext");
            }
            number = DataModelUtils.autoFormNumber(number,"_ext",oriModelId,"");
            String name = (String)this.getView().getFormShowParameter().getCustomParam(NAME);
            String description = (String)this.getView().getFormShowParameter().getCustomParam(DESCRIPTION);
            this.getModel().setValue(BIZAPP, bizAppId);
            // The app comes from the parent model, so the field is disabled and the user cannot
            // change it.
            this.getView().setEnable(Boolean.FALSE,BIZAPP);
            this.getModel().setValue(NAME, name);
            this.getModel().setValue(NUMBER, number);
            this.getModel().setValue(DESCRIPTION, description);
            setDbRoute();
        }else {
            this.getView().setVisible(Boolean.FALSE, SOURCE_MODEL);
        }
    }

    /**
     * Takes the selected app's "dbroute" value and looks for the instance with a matching number
     * in getDbInstanceList. The db field shows that instance's name when the UI language is zh_CN
     * and its number otherwise. It is set to null when no app is chosen or no instance matches.
     */
    protected void setDbRoute() {
        DynamicObject app = (DynamicObject) getModel().getValue(BIZAPP);
        if (app == null) {
            getModel().setValue("db", null);
            return;
        }
        String db = app.getString("dbroute");
        JSONArray dbInstanceList = DataModelUtils.getDbInstanceList();
        String dbName = null;
        for (Object dbInstance : dbInstanceList) {
            JSONObject dbObject = (JSONObject) dbInstance;
            String number = dbObject.getString("number");
            if (number != null && number.equals(db)) {
                dbName = Lang.zh_CN == Lang.get() ? dbObject.getString("name") : number;
                break;
            }
        }
        getModel().setValue("db", dbName);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case OK:
                // Each check shows its own tip and returns false, which ends the click with the
                // dialog still open. An empty model id is passed to both.
                if (!check("")) {
                    return;
                }
                if (!numberCheck("")) {
                    return;
                }
                // Success is preset to true and only the catch block sets it to false.
                Map<String, Object> message = new HashMap<>(16);
                message.put(SUCCESS, true);
                // All metadata writes and the log entry share this transaction, so a failure
                // anywhere in the block rolls all of them back.
                try (TXHandle tx = TX.required("DataModelCreate")) {
                    try {
                        String createType = (String) this.getView().getFormShowParameter().getCustomParam("createType");
                        Map<String, Object> param = buildCreateParam();
                        DataModelDesignerData designerData = new DataModelDesignerData();
                        // An extension is marked with devType "2" and carries the parent model id,
                        // which sets it apart from a plain new model in createBlankMetadata.
                        if("extend".equals(createType)){
                            String parentId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
                            param.put("devType", "2");
                            param.put("parentId", parentId);
                        }
                        PDMEntityMetadata metadata = designerData.createBlankMetadata(param);
                        IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
                        List<DataModelDesignMeta> designMetaList = writer.convertToMDesignMeta(metadata);
                        writer.save(designMetaList);
                        // The id and number returned to the parent come from the first converted
                        // design meta.
                        message.put("modelId", designMetaList.get(0).getId());
                        message.put("number", designMetaList.get(0).getNumber());
                        if("extend".equals(createType)) {
                            // The operation-log entry records either an extend or a create action
                            // together with the model number, so that each saved model leaves one
                            // log entry.
                            DataModelUtils.addLog("bos_dm_modellist",
                                    ResManager.loadKDString( "扩展", "DataModelCreatePlugin_1", BOS_DATAMODEL_PLUGIN ),
                                    String.format(ResManager.loadKDString("扩展数据模型%s", "DataModelCreatePlugin_3", BOS_DATAMODEL_PLUGIN ), metadata.getNumber()));
                        }else{
                            DataModelUtils.addLog("bos_dm_modellist",
                                    ResManager.loadKDString( "新建", "DataModelCreatePlugin_2", BOS_DATAMODEL_PLUGIN ),
                                    String.format(ResManager.loadKDString("新建数据模型%s", "DataModelCreatePlugin_4", BOS_DATAMODEL_PLUGIN ), metadata.getNumber()));
                        }
                    } catch (Exception e) {
                        log.error(e);
                        tx.markRollback();
                        message.put(SUCCESS, false);
                        String msg = e.getMessage();
                        message.put(MESSAGE, msg);
                        // The exception is rethrown after the rollback is marked, so
                        // returnDataToParent and close below are skipped for a failed save.
                        throw e;
                    }
                }

                this.getView().returnDataToParent(message);
                this.getView().close();
                break;
            case CANCEL:
                // Cancel returns the parent model id only when the dialog was opened with a
                // non-blank one; otherwise the parent gets an empty map.
                String parentId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
                Map<String, Object> closeReturn = new HashMap<>( 1 );
                if(StringUtils.isNotBlank( parentId )){
                    closeReturn.put("modelId",parentId);
                }
                this.getView().returnDataToParent(closeReturn);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the business-app field is filtered. Three filters are added to the list's existing
        // filters: masterid equal to a single space, one bizcloud id excluded and one app id
        // excluded.
        if (BIZAPP.equals(e.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>(3);
            QFilter filter = new QFilter("masterid", "=", " ");
            filters.add(filter);

            filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
            filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
            param.getListFilterParameter().getQFilters().addAll(filters);
        }
    }

    /**
     * Builds the map that createBlankMetadata consumes. The app must be set, which check
     * guarantees before click calls this. The same generated id is stored under both "key" and
     * "modelId". Industry defaults to 0 when none is chosen.
     */
    protected Map<String, Object> buildCreateParam() {
        DynamicObject app = (DynamicObject) getModel().getValue(BIZAPP);
        String bizAppId = app.getPkValue().toString();
        String appNum = app.getString("number");
        String number = (String) getModel().getValue(NUMBER);
        //modelId
        String modelId = genModelId(number, app.getString("number"));
        String name = (String) getModel().getValue(NAME);
        String isv = (String) getModel().getValue(ISV);
        String product = (String) getModel().getValue(PRODUCT);
        String description = (String) getModel().getValue(DESCRIPTION);
        DynamicObject industryObj = (DynamicObject) getModel().getValue(INDUSTRY);
        long industry = 0L;
        if (industryObj != null) {
            industry = (Long) industryObj.getPkValue();
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("bizAppId", bizAppId);
        param.put("appNum", appNum);
        param.put("number", number);
        param.put("key", modelId);
        param.put("modelId", modelId);
        param.put("name", name);
        param.put("isv", isv);
        param.put("product", product);
        param.put("description", description);
        param.put("industry", industry);
        return param;
    }

    /**
     * Validates the fields in a fixed order (number blank, number format via
     * DataModelUtils.numberCheck, name, app, product). It stops at the first failure, shows that
     * tip and returns false. A format problem counts only when the returned map holds a non-null
     * message.
     */
    protected boolean check(String modelId) {

        String number = (String) getModel().getValue(NUMBER);
        String name = (String) getModel().getValue(NAME);
        DynamicObject bizApp = (DynamicObject) getModel().getValue(BIZAPP);
        String product = (String) getModel().getValue(PRODUCT);

        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification( ResManager.loadKDString("请输入模型编码。", "DataModelCreate_2",
                    BOS_DATAMODEL_PLUGIN ) );
            return false;
        }

        Map<String, Object> retMap = DataModelUtils.numberCheck(number);
        if( !retMap.isEmpty() && retMap.get(MESSAGE) != null ){
            this.getView().showTipNotification( (String)retMap.get(MESSAGE) );
            return false;
        }

        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入模型名称。", "DataModelCreate_5",
                    BOS_DATAMODEL_PLUGIN ) );
            return false;
        }
        if (bizApp == null) {
            this.getView().showTipNotification( ResManager.loadKDString("请选择关联应用。", "DataModelCreate_1",
                    BOS_DATAMODEL_PLUGIN ) );
            return false;
        }
        if (StringUtils.isBlank(product)) {
            this.getView().showTipNotification( ResManager.loadKDString("请选择模型所属产品。", "DataModelCreate_4",
                    BOS_DATAMODEL_PLUGIN ) );
            return false;
        }

        return true;
    }

    /**
     * Fails with a tip when DataModelUtils.numberExist reports that the current number is already
     * in use for the given model id.
     */
    protected boolean numberCheck(String modelId) {
        String number = (String) getModel().getValue(NUMBER);
        if (DataModelUtils.numberExist(number, modelId)) {
            this.getView().showTipNotification( ResManager.loadKDString("模型编码已存在。", "DataModelCreate_3",
                    BOS_DATAMODEL_PLUGIN ) );
            return false;
        }
        return true;
    }

    /**
     * Passes when no app is chosen. Otherwise it fails when DataModelUtils.bizAppExist reports
     * that the app already has a model for the given id.
     */
    protected boolean bizAppCheck(String modelId) {
        DynamicObject bizApp = (DynamicObject) getModel().getValue(BIZAPP);
        if (bizApp != null && DataModelUtils.bizAppExist(bizApp.getPkValue().toString(), modelId)) {
            this.getView().
                    showTipNotification(ResManager.loadKDString("应用已有模型，每个应用只可配置一个模型。", "DataModelCreate_6",
                            BOS_DATAMODEL_PLUGIN ));
            return false;
        }
        return true;
    }

    /**
     * In "extend" mode the id is based on the parent's number passed by the caller, not on the
     * edited number. A blank app number falls back to the model number. The create type is passed
     * on so that DataModelUtils.genModelId can tell the two modes apart.
     */
    protected String genModelId(String number, String appNum) {
        String createType = (String)this.getView().getFormShowParameter().getCustomParam("createType");
        String parentNumber = (String)this.getView().getFormShowParameter().getCustomParam(NUMBER);
        if("extend".equals(createType)){
            number = parentNumber;
        }
        String isv = (String) getModel().getValue(ISV);
        String product = (String) getModel().getValue(PRODUCT);
        if(StringUtils.isBlank(appNum)){
            appNum = number;
        }
        return DataModelUtils.genModelId(isv, product, appNum, number,createType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (NUMBER.equalsIgnoreCase(propertyName)) {
            // Only the first change-set entry is read. The trimmed value passes through
            // autoISVNumber before it is written back.
            String number = (String) e.getChangeSet()[0].getNewValue();
            if (number != null) {
                number = number.trim();
            }
            number = DataModelUtils.autoISVNumber(number);
            // The write-back is wrapped in beginInit/endInit so it does not raise another change
            // event and re-enter this handler.
            getModel().beginInit();
            getModel().setValue(NUMBER, number);
            getModel().endInit();
        } else if (BIZAPP.equalsIgnoreCase(propertyName)) {
            DynamicObject bizApp = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Product is only updated for a non-null app, but the db route is always recomputed,
            // which clears it when the app is removed.
            if (bizApp != null) {
                setProduct(bizApp.getPkValue().toString());
            }
            setDbRoute();
        }
    }

    /**
     * Leaves product unchanged when the app id or the app's ISV is blank. For a listed ISV, an app
     * that BOSRuntime.isBOSApp accepts gets one product code, and any other app gets a code chosen
     * by its ISV. Every other ISV sets product to null.
     */
    private void setProduct(String bizAppId) {
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String appIsv = appMeta.getIsv();
        if (StringUtils.isBlank(appIsv)) {
            return;
        }
        String product = null;
        // The list lookup is case-sensitive, while the comparisons below ignore case, so a listed
        // ISV must match its exact case to get a product.
        if (kingdeeIsv.contains(appIsv)) {
            if (BOSRuntime.isBOSApp(bizAppId)) {
                product = "cosmic";
            } else if ("kingdee".equalsIgnoreCase(appIsv)) {
                product = "constellation";
            } else if ("kdxk".equalsIgnoreCase(appIsv)) {
                product = "galaxy";
            }
        }
        getModel().setValue(PRODUCT, product);
    }

}
