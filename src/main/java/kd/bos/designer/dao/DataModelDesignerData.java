/*
 * Builds, saves and submits physical data model designs. save and submit each turn a designer
 * content map into PDMEntityMetadata, convert it to design metadata records and write them inside
 * a transaction. Both return a map holding a success flag and a localized message rather than
 * throwing. createBlankMetadata builds a new model, either from the standard template or from the
 * parent model it extends. It then fills the shared header fields and binds the diagram metadata.
 */
package kd.bos.designer.dao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataModelDesignerData {

    /**
     * Transaction names for save and submit; each handle is opened under one of these.
     */
    private static final String DATAMODELDESIGNERDATA_SAVE = "DataModelDesignerData_save";
    private static final String DATAMODEL_DESIGNERDATA_SUBMIT = "DataModelDesignerData_submit";
    /**
     * Key of the boolean outcome in the maps that save and submit return, next to the "message"
     * key.
     */
    private static final String SUCCESS = "success";
    private static final String SAVE_SUCCESS = "saveSuccess";
    /**
     * Resource project passed to every ResManager.loadKDString call for the localized messages.
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    private static final Log log = LogFactory.getLog(DataModelDesignerData.class);

    public Map<String, Object> save(final Map<String, Object> content, Map<String, Object> oldContent, String modelId) {
        Map<String, Object> result = new HashMap<>(16);
        IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
        // Conversion happens before the transaction and outside the catch, so a failure here
        // propagates instead of producing a failure result.
        PDMEntityMetadata pdmMetadata = writer.convertToMetadata(content);

        boolean saveSuccess = true;
        String msg = ResManager.loadKDString("保存成功", "DataModelDesignerData_0", BOS_DATAMODEL_PLUGIN);

        try (TXHandle tx = TX.required(DATAMODELDESIGNERDATA_SAVE)) {
            try {
                // Writes the delta (draft) form of the design metadata, while submit writes the
                // convertToMDesignMeta form.
                List<DataModelDesignMeta> designMetaList = writer.convertToDeltaDesignMeta(pdmMetadata);
                writer.save(designMetaList);
                DataModelUtils.addLog("bos_dm_modellist", "保存", String.format("保存数据模型%s",
                        pdmMetadata.getNumber()));
            } catch (Exception e) {
                // Flags the transaction for rollback so the partly written records are discarded
                // when the handle closes. The caller only sees success=false and the exception
                // message.
                tx.markRollback();
                saveSuccess = false;
                msg = String.format(ResManager.loadKDString("保存失败：%s", "DataModelDesignerData_1", BOS_DATAMODEL_PLUGIN), e.getMessage());
            }
        }
        result.put(SUCCESS, saveSuccess);
        result.put("message", msg);
        return result;
    }

    /**
     * 数据模型提交
     * @param content 保存的内容
     * @return 提交结果
     */
    public Map<String, Object> submit(final Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>(16);
        IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
        PDMEntityMetadata pdmMetadata = writer.convertToMetadata(content);

        boolean success = true;
        String msg = ResManager.loadKDString("提交成功", "DataModelDesignerData_2", BOS_DATAMODEL_PLUGIN);

        // Opened with requiresNew, unlike save's required. Deleting the draft data below is part
        // of the same transaction, so a failure also keeps the draft.
        try (TXHandle tx = TX.requiresNew(DATAMODEL_DESIGNERDATA_SUBMIT)) {
            try {
                List<DataModelDesignMeta> designMetaList = writer.convertToMDesignMeta(pdmMetadata);
                writer.save(designMetaList);
                // 清除此时草稿临时表数据
                writer.deleteDeltaData(pdmMetadata.getId());
            } catch (Exception e) {
                tx.markRollback();
                success = false;
                msg = String.format(ResManager.loadKDString("提交失败，%s", "DataModelDesignerData_3", BOS_DATAMODEL_PLUGIN),
                        e.getMessage());
                // Submit failures are logged here; save failures are reported only through the
                // returned message.
                log.error(e);
            }
            // The result is filled before the transaction handle is closed.
            result.put(SUCCESS, success);
            result.put("message", msg);
        }
        return result;
    }

    public PDMEntityMetadata createBlankMetadata(Map<String, Object> parameters) {
        String key = (String) parameters.get("key");
        String modelId = (String) parameters.get("modelId");
        String number = (String) parameters.get("number");
        Object objName = parameters.get("name");
        Object objDescription = parameters.get("description");
        String bizAppId = (String) parameters.get("bizAppId");
        String product = (String) parameters.get("product");
        String currentIsv = ISVService.getISVInfo().getId();

        String parentId = (String) parameters.get("parentId");
        String devType = (String)parameters.get("devType");
        // A blank devType is treated as "0". Only "2" selects the extension path; any other value
        // builds from the template.
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isExt = "2".equals(devType);

        LocaleString name = formatLocaleString(objName);
        LocaleString description = formatLocaleString(objDescription);

        PDMEntityMetadata metadata;
        // 扩展版本模型创建
        if (isExt) {
            IPDMDesignMetaReader dataModelReader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
            // 数据模型
            metadata = (PDMEntityMetadata) dataModelReader.loadBaseMeta(parentId, DMMetaCategory.MDataModel);
            // 图形
            PDMDiagramMetadata pdmDiagramMetadata = (PDMDiagramMetadata) dataModelReader.loadBaseMeta(parentId, DMMetaCategory.MDiagram);
            if (pdmDiagramMetadata != null) {
                metadata.setPdmDiagramMetadata(pdmDiagramMetadata);
            }
            // 扩展
            metadata.setMasterId(parentId);
            metadata.setDevType(devType);
        } else {
            // 标准模板初始化
            PhysicalDataModelTemplate template = new PhysicalDataModelTemplate();
            metadata = template.getDataModelMetadata();
            List<DMPackageAp> packageApList = metadata.getPackageAps();
            if (packageApList != null) {
                int i = 0;
                for (DMPackageAp packageAp : packageApList) {
                    packageAp.setId(DB.genStringId(""));
                    if (i > 0) {
                        packageAp.setKey(String.format("package%s", i));
                        packageAp.setName(new LocaleString(
                                String.format(ResManager.loadKDString("包%s", "DataModelDesignerData_4", BOS_DATAMODEL_PLUGIN),
                                        i)));
                    } else {
                        packageAp.setKey("package");
                        packageAp.setName(new LocaleString(
                                String.format(ResManager.loadKDString("包", "DataModelDesignerData_5", BOS_DATAMODEL_PLUGIN))));
                        // 绑定默认的用户包下面的第一个图形
                        bindDiagramMetadata(metadata, name, packageAp.getId());
                    }
                    i++;
                }
            }
        }
        // These header fields overwrite whatever the template or the loaded parent carried. For an
        // extension the parent's id is replaced by modelId here.
        metadata.setId(modelId);
        metadata.setName(name);
        metadata.setNumber(number);
        metadata.setIsv(currentIsv);
        metadata.setBizappId(bizAppId);
        metadata.setProduct(product);
        metadata.setCreator(RequestContext.get().getCurrUserId());
        metadata.setCreatedDate(new Date());
        metadata.setDescription(description);
        // industry must be a Long when present, or the cast fails; when the key is absent it
        // defaults to 0.
        metadata.setIndustry((Long) parameters.getOrDefault("industry", 0L));

        // 数据包绑定图形元数据
        metadata.bindDiagramMetadata();

        // Must run after setId, since the model's new id becomes the parent id of the copied
        // elements.
        resetParentId(metadata, isExt);
        return metadata;
    }

    // 扩展模型时重置父级ID
    private void resetParentId(PDMEntityMetadata metadata, boolean isExt) {
        // Template models keep their parent ids; only models copied from a parent are re-pointed.
        if (!isExt) {
            return;
        }
        // The model and, when present, its diagram metadata both get the new model id passed as
        // the parent id.
        PDMDesignMetaDao.resetParentId(metadata, metadata.getId());
        if (metadata.getPdmDiagramMetadata() != null) {
            PDMDesignMetaDao.resetParentId(metadata.getPdmDiagramMetadata(), metadata.getId());
        }
    }

    /**
     * Normalizes a name or description parameter. A LocaleString is returned as is. An
     * OrmLocaleValue is copied entry by entry into a new LocaleString. A String becomes a
     * single-value LocaleString. Null or any other type yields null.
     */
    private LocaleString formatLocaleString(Object objName) {
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else if (objName instanceof String) {
            name = new LocaleString((String) objName);
        }
        return name;
    }

    /**
     * 模型创建时为首个包添加默认的物理模型图
     * @param metadata 模型元数据
     * @param name 模型名称
     * @param packageId 用户包ID
     */
    private void bindDiagramMetadata(PDMEntityMetadata metadata, LocaleString name, String packageId) {
        PDMDiagramMetadata pdmDiagramMetadata = metadata.getPdmDiagramMetadata();
        // Creates empty diagram metadata when the template has none, so the default diagram has
        // somewhere to go.
        if (pdmDiagramMetadata == null) {
            pdmDiagramMetadata = new PDMDiagramMetadata();
            metadata.setPdmDiagramMetadata(pdmDiagramMetadata);
        }
        List<PhysicalDiagram> physicalDiagramList = pdmDiagramMetadata.getPhysicalDiagramAps();
        // A diagram is added only when none exist yet, so an existing template diagram is kept.
        // The added diagram has the fixed id and key "physicaldiagram" and hangs under the first
        // package's id. The name argument is not used for it.
        if (physicalDiagramList.isEmpty()) {
            PhysicalDiagram physicalDiagram = new PhysicalDiagram();
            physicalDiagram.setParentId(packageId);
            physicalDiagram.setName(
                    new LocaleString(String.format(ResManager.loadKDString("模型图", "DataModelDesignerData_6", BOS_DATAMODEL_PLUGIN))));
            physicalDiagram.setId("physicaldiagram");
            physicalDiagram.setKey("physicaldiagram");
            physicalDiagramList.add(physicalDiagram);
        }

    }
}
