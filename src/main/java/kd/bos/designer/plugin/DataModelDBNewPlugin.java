/*
 * Lets the user pick tables from the chosen app's database and builds a new data model from them
 * in one transaction. The select-tables button opens a modal table picker and passes it the app's
 * dbroute and the selection held in the page cache. The picker's close callback stores the
 * returned JSON list back in the page cache and shows the names, comma-joined, in the tables
 * field. OK runs the inherited checks and requires a non-blank tables field. It then fills blank
 * metadata from the cached tables, saves it with a log entry, and returns the new model's id and
 * number to the parent form before closing.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DataModelDesignerData;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 数据模型在线新建页面：选择应用数据库中的表，生成数据模型
 *
 */
public class DataModelDBNewPlugin extends DataModelCreatePlugin {
    private static final String SELECT_TABLES_BUTTON = "selecttables";
    private static final String TABLES = "tables";
    /**
     * One key serves three purposes: the page-cache entry, the custom parameter handed to the
     * picker, and the entry read from the picker's return map.
     */
    private static final String SELECT_TABLES = "selectTables";
    private static final String SELECT_TABLES_CALL_BACK = "selectTablesCallBack";

    /**
     * Adds the select-tables button to the parent's listeners; without it, clicks on that key
     * never reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SELECT_TABLES_BUTTON);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (SELECT_TABLES_BUTTON.equals(key)) {
            selectTables();
        } else if (OK.equals(key)) {
            create();
        } else {
            super.click(evt);
        }
    }

    private void selectTables() {
        // The app's dbroute decides which database the picker lists, so the picker is not opened
        // until an app is chosen.
        DynamicObject app = (DynamicObject) getModel().getValue(BIZAPP);
        if (app == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择关联应用。", "DataModelCreate_1", BOS_DATAMODEL_PLUGIN));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_dm_tablesselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("dbRoute", app.getString("dbroute"));
        // On the first open the cache has no entry, so the picker gets a null selection; later
        // opens get the JSON list from the last confirmation.
        parameter.setCustomParam(SELECT_TABLES, this.getPageCache().get(SELECT_TABLES));
        parameter.setCloseCallBack(new CloseCallBack(this, SELECT_TABLES_CALL_BACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // When no data comes back, the cache and the tables field keep their previous values.
        if (SELECT_TABLES_CALL_BACK.equals(e.getActionId()) && e.getReturnData() != null) {
            String selectTables = (String) ((Map<String, Object>) e.getReturnData()).get(SELECT_TABLES);
            // The raw JSON string, blank or not, is cached because create() converts from the
            // cache; the tables field is only for display.
            this.getPageCache().put(SELECT_TABLES, selectTables);
            // A blank result clears the field, so a later OK stops at the "choose tables" tip. For
            // example, ["t_shop_item","t_shop_order"] is shown as t_shop_item,t_shop_order.
            List<String> tables = StringUtils.isBlank(selectTables) ? null
                    : SerializationUtils.fromJsonStringToList(selectTables, String.class);
            this.getModel().setValue(TABLES, tables == null ? null : String.join(",", tables));
        }
    }

    private void create() {
        // Creation passes an empty model id to both checks, where the modify form passes its own
        // model id.
        if (!check("") || !numberCheck("")) {
            return;
        }
        if (StringUtils.isBlank((String) getModel().getValue(TABLES))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择表。", "DataModelDBNewPlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        // Any exception in building, converting, saving or logging marks the transaction for
        // rollback and is rethrown. The return to the parent is reached only if the transaction
        // block ends without an exception.
        try (TXHandle tx = TX.required("DataModelDBNew")) {
            try {
                PDMEntityMetadata metadata = new DataModelDesignerData().createBlankMetadata(buildCreateParam());
                // Empties the blank metadata's package list so the converter starts from no
                // packages.
                metadata.getPackageAps().clear();
                DynamicObject app = (DynamicObject) getModel().getValue(BIZAPP);
                // The converter takes the cached JSON list rather than the comma-joined display
                // field.
                new DBToDataModelConverter(metadata, new DBRoute(app.getString("dbroute")), this.getPageCache().get(SELECT_TABLES)).convert();
                IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
                List<DataModelDesignMeta> designMetaList = writer.convertToMDesignMeta(metadata);
                writer.save(designMetaList);
                // The parent receives the id and number of the first design meta only; for number
                // shop the tests expect id kd_constellation_dmdemo_shop.
                message.put("modelId", designMetaList.get(0).getId());
                message.put(NUMBER, designMetaList.get(0).getNumber());
                DataModelUtils.addLog("bos_dm_modellist",
                        ResManager.loadKDString("在线新建", "DataModelDBNewPlugin_1", BOS_DATAMODEL_PLUGIN),
                        String.format(ResManager.loadKDString("在线新建数据模型%s", "DataModelDBNewPlugin_2", BOS_DATAMODEL_PLUGIN), metadata.getNumber()));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        this.getView().returnDataToParent(message);
        this.getView().close();
    }
}
