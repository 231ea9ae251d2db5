/*
 * Confirms and performs the deletion of one data model whose id and number the opener passes as
 * custom params. The page shows the number, and Cancel closes it. OK deletes the model and writes
 * a log entry inside one transaction, then returns success and the id to the opener and closes. If
 * either the delete or the log write throws, the transaction is marked for rollback and the
 * exception propagates, so nothing is returned and the page stays open.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据模型删除确认页面
 *
 */
public class DataModelDeletePlugin extends AbstractFormPlugin {
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    private static final String MODEL_ID = "modelId";
    private static final String MODEL_NUMBER = "modelNumber";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OK, CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form field is keyed "modelnumber" in lowercase, while the opener's param is read
        // under MODEL_NUMBER ("modelNumber").
        this.getModel().setValue("modelnumber", this.getView().getFormShowParameter().getCustomParam(MODEL_NUMBER));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CANCEL.equals(key)) {
            this.getView().close();
            return;
        }
        if (!OK.equals(key)) {
            return;
        }
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL_ID);
        String number = (String) this.getView().getFormShowParameter().getCustomParam(MODEL_NUMBER);
        // The delete and the log write share one transaction handle, so a failure in either marks
        // the whole unit for rollback before the handle closes.
        try (TXHandle tx = TX.required("DataModelDelete")) {
            try {
                PDMDesignMetaDao.deleteDataModel(modelId);
                DataModelUtils.addLog("bos_dm_modellist",
                        ResManager.loadKDString("删除", "DataModelDeletePlugin_0", BOS_DATAMODEL_PLUGIN),
                        String.format(ResManager.loadKDString("删除数据模型%s", "DataModelDeletePlugin_1", BOS_DATAMODEL_PLUGIN), number));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when neither step threw; the opener receives {success: true, modelId: <the
        // id passed in>}.
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put(MODEL_ID, modelId);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
