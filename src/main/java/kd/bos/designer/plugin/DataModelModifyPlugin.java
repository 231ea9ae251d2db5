/*
 * Edits an existing model's number, name, product, industry and description; the model is named by
 * the form's modelId custom parameter. On new data the form is filled from the stored metadata and
 * the app field is locked. On OK, developer ownership and the inherited checks run first. The
 * stored metadata is then reloaded, updated from the form and saved with a log entry in one
 * transaction, and the model id and new number go back to the parent before the form closes. Any
 * other click goes to the parent plugin.
 */
package kd.bos.designer.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.form.control.Control;

/**
 * 数据模型修改页面：修改模型编码、名称、产品、行业、描述
 *
 */
public class DataModelModifyPlugin extends DataModelCreatePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PDMEntityMetadata metadata = loadMetadata();
        this.getModel().setValue(BIZAPP, metadata.getBizappId());
        // The app shown comes from the stored model and cannot be changed here.
        this.getView().setEnable(Boolean.FALSE, BIZAPP);
        // Only the number is set between beginInit and endInit, so it is loaded as initial data
        // rather than in the way the other fields are set.
        this.getModel().beginInit();
        this.getModel().setValue(NUMBER, metadata.getNumber());
        this.getModel().endInit();
        this.getModel().setValue(NAME, text(metadata.getName()));
        this.getModel().setValue(PRODUCT, metadata.getProduct());
        // A stored industry of 0 means none and is shown as an empty field; the save path maps an
        // empty field back to 0.
        this.getModel().setValue(INDUSTRY, metadata.getIndustry() == 0L ? null : metadata.getIndustry());
        this.getModel().setValue(DESCRIPTION, text(metadata.getDescription()));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!OK.equals(key)) {
            super.click(evt);
            return;
        }
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        // Ownership is checked before any validation; on refusal an error is shown and nothing is
        // saved.
        if (!DataModelListPlugin.checkIsvIsSame(modelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("资源不属于当前开发商，不支持修改。",
                    "DataModelDesignerPlugin_3", BOS_DATAMODEL_PLUGIN));
            return;
        }
        // The checks get this model's id, where creation passes an empty string.
        if (!check(modelId) || !numberCheck(modelId)) {
            return;
        }
        // The metadata is reloaded from storage and only these five fields are overwritten, so its
        // packages and tables are saved unchanged.
        PDMEntityMetadata metadata = loadMetadata();
        metadata.setNumber((String) getModel().getValue(NUMBER));
        metadata.setName(new LocaleString((String) getModel().getValue(NAME)));
        metadata.setProduct((String) getModel().getValue(PRODUCT));
        DynamicObject industry = (DynamicObject) getModel().getValue(INDUSTRY);
        metadata.setIndustry(industry == null ? 0L : (Long) industry.getPkValue());
        metadata.setDescription(new LocaleString((String) getModel().getValue(DESCRIPTION)));
        // Any exception during conversion, save or logging marks the transaction for rollback and
        // is rethrown, so the parent gets no message.
        try (TXHandle tx = TX.required("DataModelModify")) {
            try {
                IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
                List<DataModelDesignMeta> designMetaList = writer.convertToMDesignMeta(metadata);
                writer.save(designMetaList);
                DataModelUtils.addLog("bos_dm_modellist",
                        ResManager.loadKDString("修改", "DataModelModifyPlugin_0", BOS_DATAMODEL_PLUGIN),
                        String.format(ResManager.loadKDString("修改数据模型%s", "DataModelModifyPlugin_1", BOS_DATAMODEL_PLUGIN), metadata.getNumber()));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Built after the transaction; the number comes from the updated metadata, so the parent
        // sees the edited value.
        Map<String, Object> message = new HashMap<>(4);
        message.put("modelId", modelId);
        message.put(NUMBER, metadata.getNumber());
        this.getView().returnDataToParent(message);
        this.getView().close();
    }

    private PDMEntityMetadata loadMetadata() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        return (PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader().loadBaseMeta(modelId, DMMetaCategory.MDataModel);
    }

    /**
     * Returns null for a missing LocaleString instead of failing, so an absent name or description
     * shows as empty.
     */
    private static String text(LocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }
}
