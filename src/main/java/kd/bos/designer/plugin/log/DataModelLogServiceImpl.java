/*
 * Builds design-time log records for a data model and saves them through the ORM writer. The short
 * form only gives an already filled record a new global id before saving it. The long form fills a
 * record itself from the current ISV, the request context and the deployed metadata of the model.
 * That metadata is serialized to indented XML and stored as the logged data. The private
 * serializer helper is used only by the long form.
 */
package kd.bos.designer.plugin.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.deploy.DeployMetadata;

/**
 * 实体模型设计时日志实现
 */
public class DataModelLogServiceImpl implements DataModelLogService {
    
    /**
     * 保存实体模型日志
     */
    @Override
    public void addDataModelLog(DataModelLogData dataModelLogData) {
        // Any id already set on the record is replaced, so each call saves the record under a
        // fresh global id.
        long id = DB.genGlobalLongId();
        dataModelLogData.setId(id);
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DataModelLogData.class);
        BusinessDataWriter.save(dataEntityType, new Object[]{dataModelLogData});
    }


    @Override
    public void addDataModelLog(String modelId, String modelNumber, String submit, String description) {
        DataModelLogData dataModelLogData = new DataModelLogData();
        dataModelLogData.setId(DB.genGlobalLongId());
        dataModelLogData.setModelId(modelId);
        dataModelLogData.setIsv(ISVService.getISVInfo().getId());
        dataModelLogData.setSubmit(submit);

        DeployMetadata dataModelMetadata = DeployPDMMetadataDao.getDataModelMetadata(modelId);
        // A blank number, such as null or only spaces, falls back to the number of the first
        // design metadata of the deployed model.
        if (StringUtils.isBlank(modelNumber)){
            modelNumber = dataModelMetadata.getDesignMetas().get(0).getNumber();
        }
        dataModelLogData.setModelNumber(modelNumber);
        String data = getDeployMeta(dataModelMetadata);
        long version = dataModelMetadata.getVersion();
        dataModelLogData.setData(data);
        dataModelLogData.setDescription(description);
        dataModelLogData.setVersion(version);
        // Operator and time are taken from the current request, so this must run inside a request
        // context.
        dataModelLogData.setOperator(RequestContext.get().getCurrUserId());
        dataModelLogData.setOperateTime(new Date());

        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DataModelLogData.class);
        BusinessDataWriter.save(dataEntityType, new Object[]{dataModelLogData});
    }

    /**
     * Returns an empty string for a null deployment. Otherwise the result starts with the UTF-8
     * XML declaration, or an exception is thrown.
     */
    private String getDeployMeta(DeployMetadata deploy) {
        if (deploy == null) {
            return "";
        }
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        String fileContent = serializer.serializeToString(deploy, null);
        // When the output lacks the expected declaration, serialization runs once more. A second
        // mismatch ends in a KDException with a localized message.
        if (!fileContent.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
            fileContent = serializer.serializeToString(deploy, null);
            if (!fileContent.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
                throw new KDException(BosErrorCode.jSONParsing,
                        new Object[]{ResManager.loadKDString("元数据序列化文件出现异常！",
                                "MetadataLogServiceImpl_0", "bos-mservice-form",
                                new Object[0])});
            }
        }
        return fileContent;
    }

}
