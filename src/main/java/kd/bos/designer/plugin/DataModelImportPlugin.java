/*
 * Imports kpdm archives chosen through a multi-file attachment control. A click on the import
 * button checks for an upload and calls the inherited confirm with no parameters. doImport runs in
 * one transaction. It reads each .kpdm entry into a UTF-8 string, deserializes it into
 * DeployMetadata, checks that the owning app exists and that the developer ids allow the write,
 * and then deploys the metadata under that app. The number, id and bizAppId of the last imported
 * model are reported in the message map.
 */
package kd.bos.designer.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * kpdm导入插件，通过多选附件控件导入
 */
public class DataModelImportPlugin extends AbstractDataModelImportPlugin {


    private static final Log logger = LogFactory.getLog(DataModelImportPlugin.class);
    /**
     * Resource group used by every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    /**
     * 5242880 = 5M
     */
    private static final long LIMIT_SIZE = 5 * 1024 * 1024;

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "import":
                if (hasNoAttachment()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先上传需要导入的页面。",
                            "AbstractDataModelImportPlugin_5",
                            BOS_DATAMODEL_PLUGIN,
                            new Object[0]));
                    return;
                }
                // No parameters are passed, unlike an import that first collects them through a
                // form; doImport takes everything from the archive itself.
                confirm(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected Map<String, Object> doImport(ZipInputStream zipInputStream, Map<String, Object> param) throws IOException {
        // The base step creates the message map that all outcomes below are written to.
        Map<String, Object> message = super.doImport(zipInputStream, param);
        String bizAppId = null;
        try (TXHandle txHandle = TX.required("DataModelImportPlugin_doImport")) {
            // Declared outside the inner try so that the failure text and the final message
            // entries can use them; both stay empty if a failure comes before deserialization.
            String number = "";
            String id = "";
            try {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    //文件
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    //不支持的zip文件
                    if (!check(zipEntry, message)) {
                        // check has already put the error into message; returning here skips the
                        // number, id and bizAppId entries added at the end.
                        return message;
                    }
                    String metaName = zipEntry.getName();
                    //兼容性处理，改为linux分隔符
                    metaName = metaName.replace(File.separator, "/");
                    logger.debug("metaName=" + metaName);


                    // Bytes are copied one at a time until read returns -1, which marks the end of
                    // the current zip entry. len then gives the decoded length, so a 1200-byte
                    // entry yields new String(buf, 0, 1200, UTF_8).
                    int readByte = 0;
                    int len = 0;
                    // A fresh buffer of LIMIT_SIZE bytes is allocated for each entry.
                    byte[] buf = new byte[(int) LIMIT_SIZE];
                    if (metaName.endsWith("kpdm") || metaName.endsWith("kpdmx")) {
                        while ((readByte = zipInputStream.read()) != -1) {
                            buf[len] = (byte) readByte;
                            len++;
                        }
                        String content = new String(buf, 0, len, StandardCharsets.UTF_8);

                        if (metaName.endsWith("kpdm")) {

                            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());

                            // Set before deserializing the string into a DeployMetadata whose
                            // first design meta is expected to be a PDMEntityDesignMeta.
                            serializer.setColloctionIgnorePKValue(true);
                            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
                            PDMEntityDesignMeta meta = (PDMEntityDesignMeta) deployNew.getDesignMetas().get(0);
                            String metaISV = meta.getIsv();

                            number = meta.getNumber();
                            id = meta.getId();
                            bizAppId = meta.getBizappId();
                            String bizAppNumber = BizAppServiceHelp.getAppNumByAppId(bizAppId);
                            // A bizappId that resolves to no app number stops the import with an
                            // error naming that id.
                            if (StringUtils.isBlank(bizAppNumber)) {
                                message.put("error", String.format(ResManager.loadKDString("模型所属应用“%s”不存在。", "DataModelImportPlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]), bizAppId));
                                return message;
                            }
                            if (StringUtils.isBlank(metaISV)) {
                                // A blank developer id in the file is thrown as a KDException. The
                                // catch below turns it into the failure message and marks a
                                // rollback.
                                throw new KDException(new ErrorCode("dm_isv", String.format(ResManager.loadKDString("当前导入模型\"%s\"的开发商标识为空，请检查。", "DataModelImportPlugin_0", BOS_DATAMODEL_PLUGIN, new Object[0]), number)));
                            }
                            PDMEntityDesignMeta pdmEntityDesignMeta = PDMDesignMetaDao.getPDMEntityDesignByNumber(number);
                            String isv = ISVService.getISVInfo().getId();
                            // An existing model with the same number is updated only if both the
                            // file's developer id and the stored model's developer id equal the
                            // current one. For example, a current id "a", a file id "a" and a
                            // stored id "b" are rejected.
                            if (pdmEntityDesignMeta != null && (!isv.equals(metaISV) || !isv.equals(pdmEntityDesignMeta.getIsv()))) {
                                message.put("error", ResManager.loadKDString("存在相同编码的模型，资源不属于当前开发商，不支持更新。", "AbstractDataModelImportPlugin_6", BOS_DATAMODEL_PLUGIN, new Object[0]));
                                return message;
                            }

                            // Deploys the deserialized metadata under the model's own app id and
                            // then writes an operation log entry.
                            MetadataDao.deployMetadata(deployNew, "", bizAppId);
                            DataModelUtils.addLog("bos_dm_modellist", ResManager.loadKDString("导入数据模型", "DataModelImportPlugin_3"
                                    , BOS_DATAMODEL_PLUGIN, new Object[0]),
                                    String.format(ResManager.loadKDString("导入数据模型%s", "DataModelDesignerImportPlugin_2"
                                            , BOS_DATAMODEL_PLUGIN, new Object[0]), number));
                        } else {
                            MetadataDao.deployMetadata(content, "", bizAppId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
                // Every exception in the loop, including the KDException above, rolls the
                // transaction back and becomes the error entry.
                txHandle.markRollback();
                String retInfo = String.format(ResManager.loadKDString("模型\"%1$s\"导入失败。原因为：%2$s", "DataModelImportPlugin_1", BOS_DATAMODEL_PLUGIN, new Object[0]), number, e.getMessage());
                message.put("error", retInfo);
            }
            if (message.get("error") == null) {
                message.put("success", String.format(ResManager.loadKDString("模型\"%1$s\"导入成功。", "DataModelImportPlugin_2", BOS_DATAMODEL_PLUGIN, new Object[0]), number));
            }
            // Added after any caught failure too. id is stored under both "id" and "modelId", and
            // on failure these hold whatever was set before the error.
            message.put("number", number);
            message.put("id", id);
            message.put("modelId", id);
            message.put("bizAppId", bizAppId);
        }
        return message;
    }


    @Override
    protected boolean check(ZipEntry zEntry, Map<String, Object> res) {
        // The base checks run first and fill res themselves on failure.
        if (!super.check(zEntry, res)) {
            return false;
        }
        String entryName = zEntry.getName();
        // Only names ending in ".kpdm" pass. Any other entry puts an error and makes doImport
        // return immediately.
        if (!entryName.endsWith(".kpdm")) {
            res.put("error", ResManager.loadKDString("只支持kpdm文件。", "BizImportPagePlugin_2", BOS_DATAMODEL_PLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

}
