/*
 * Runs the PDM import page. A click on the next button checks that an archive was uploaded, takes
 * a model number from the uploaded zip file name, and opens a modal model-creation form. When that
 * form closes with data, the data is passed to the inherited confirm. doImport overrides the base
 * import step and runs inside one transaction. It reads a .pdm entry with dom4j, converts it
 * through PDMReader to design metadata, refuses a number owned by another developer, then saves
 * and logs the model, reporting the outcome through the returned message map.
 */
package kd.bos.designer.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * PDM文件导入界面
 */
public class DataModelImportPagePlugin extends AbstractDataModelImportPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(DataModelImportPagePlugin.class);
    /**
     * Resource group passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    /**
     * 5242880 = 5M
     */
    private static final long LIMIT_SIZE = 5 * 1024 * 1024;
    private static final String BIZAPP = "bizapp";

    @Override
    public void click(EventObject evt) {
        // Only the button whose key is "next" is handled; clicks on other keys fall through to the
        // default branch and do nothing.
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "next":
                // Stops with a tip when nothing is uploaded, so the number lookup below always
                // works on an uploaded archive.
                if (hasNoAttachment()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请先上传需要导入的页面。",
                            "AbstractDataModelImportPlugin_5",
                            BOS_DATAMODEL_PLUGIN,
                            new Object[0]));
                    return;
                }
                // 模型编码
                String number = "";
                // 查询上传的附件，拿到模型编码
                JSONArray urlArr = JSONArray.parseArray(getPageCache().get(URLARR));
                if (urlArr != null && urlArr.size() > 0) {
                    JSONObject urlObj = (JSONObject) urlArr.get(0);
                    Iterator<String> iterator = urlObj.keySet().iterator();
                    while (iterator.hasNext()) {
                        String urlName = iterator.next();
                        // The model number is the key text before ".zip". For example, the key
                        // "sales_model.zip" gives "sales_model". If several keys contain ".zip",
                        // the last one iterated wins; if none does, the number stays empty.
                        int index = urlName.indexOf(".zip");
                        if (urlName != null && index != -1) {
                            number = urlName.substring(0, index);
                        }
                    }
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_modellist_create_imp");
                parameter.setCaption(ResManager.loadKDString("数据模型", "DataModelListPlugin_9",
                        BOS_DATAMODEL_PLUGIN, new Object[0]));

                parameter.setCustomParam("number", number);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "importNewCallBack" must match the case in closedCallBack, or the
                // data returned by the modal form is ignored.
                parameter.setCloseCallBack(new CloseCallBack(this, "importNewCallBack"));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base class handles the event first; this override only adds the import callback.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "importNewCallBack":
                // The modal form returns a map holding entries such as modelId, number, name,
                // bizAppId and industry; an empty or missing map means the form was closed without
                // confirming, so no import starts.
                Map<String, Object> param = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (param != null && !param.isEmpty()) {
                    confirm(param);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导入pdm
     *
     * @param zipInputStream 文件流
     * @param param:存放导入的模型ID和编号等信息
     * @throws IOException
     */
    @Override
    protected Map<String, Object> doImport(ZipInputStream zipInputStream, Map<String, Object> param) throws IOException {
        // The base step creates the message map; errors and results below are added to it.
        Map<String, Object> message = super.doImport(zipInputStream, param);
        //获取导入关联的应用ID
        String bizAppId = (String) param.get("bizAppId");
        //获取导入关联的应用编号
        String appNum = (String) param.get("appNum");
        String isv = ISVService.getISVInfo().getId();

        String number = (String) param.get("number");
        String name = (String) param.get("name");
        // A model without a name uses its number as the name.
        if (name == null) {
            name = number;
        }
        String product = (String) param.get("product");
        String description = (String) param.get("description");
        // The value under industry is unboxed here, so param must carry a non-null Long under that
        // key.
        long industry = (Long) param.get("industry");

        // Failures inside the inner try mark this transaction for rollback instead of escaping;
        // when the transaction is closed depends on TX.
        try (TXHandle txHandle = TX.required("DataModelImportPlugin_doImport")) {
            try {
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    //文件
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    //检查zip
                    if (!check(zipEntry, message)) {
                        // check has already put an error into message, so the map is returned as
                        // it stands.
                        return message;
                    }
                    try {
                        String metaName = zipEntry.getName();
                        //兼容性处理，改为linux分隔符
                        metaName = metaName.replace(File.separator, "/");
                        logger.debug("metaName=" + metaName);
                        if (metaName.endsWith("pdm") || metaName.endsWith("pdmx")) {
                            SAXReader saxReader = new SAXReader();
                            // These three features keep the parser from expanding external
                            // entities and from loading an external DTD named by the document.
                            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            // Parses the current zip entry directly from the stream.
                            Document document = saxReader.read(zipInputStream);
                            String modelId = (String) param.get("modelId");
                            //导入新模型
                            if (StringUtils.isBlank(modelId)) {
                                // With no modelId from the form, a new id is generated from the
                                // developer id, the app number and the model number.
                                modelId = DataModelUtils.genModelId(isv, "", appNum, number, "");
                            }
                            PDMReader pdmReader = new PDMReader(document, modelId, number, new LocaleString(name), product, new LocaleString(description));
                            //平台级的pdm导入时，将对应的应用ID传入读取器中
                            pdmReader.setBizAppId(bizAppId);
                            pdmReader.setIndustry(industry);
                            PDMEntityMetadata dataModel = pdmReader.convertToDesignMeta();
                            // A null conversion returns message with neither success nor error
                            // added here.
                            if (dataModel == null) {
                                return message;
                            }
                            PDMEntityDesignMeta pdmEntityDesignMeta = PDMDesignMetaDao.getPDMEntityDesignByNumber(number);
                            // An existing model with the same number may only be updated by the
                            // developer that owns it; otherwise the import stops with an error.
                            if (pdmEntityDesignMeta != null && !isv.equals(pdmEntityDesignMeta.getIsv())) {
                                message.put("error", ResManager.loadKDString("存在相同编码的模型，资源不属于当前开发商，不支持更新。", "AbstractDataModelImportPlugin_6", BOS_DATAMODEL_PLUGIN, new Object[0]));
                                return message;
                            }
                            List<DataModelDesignMeta> designMetaList = getWriter().convertToMDesignMeta(dataModel);
                            // The id and number reported back are taken from the first converted
                            // design meta, before saving.
                            message.put("modelId", designMetaList.get(0).getId());
                            message.put("number", designMetaList.get(0).getNumber());
                            getWriter().save(designMetaList);
                            DataModelUtils.addLog("bos_dm_modellist", ResManager.loadKDString("导入pdm", "DataModelDesignerImportPlugin_1"
                                    , BOS_DATAMODEL_PLUGIN, new Object[0]),
                                    String.format(ResManager.loadKDString("导入数据模型%s", "DataModelDesignerImportPlugin_2"
                                            , BOS_DATAMODEL_PLUGIN, new Object[0]), number));
                        }
                    } catch (DocumentException e) { // 非法字符串捕获异常
                        // Parse failures are rewrapped with a readable message; the outer catch
                        // turns that message into the error entry.
                        throw new Exception(ResManager.loadKDString("请检查文件是否有特殊字段，有特殊字符请去掉后再尝试。", "DataModelDesignerImportPlugin_0", BOS_DATAMODEL_PLUGIN, new Object[0]), e);
                    }
                    // Ends the loop after the first file entry, whether or not it was a PDM, so
                    // later entries are never read.
                    break;
                }
            } catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
                // The model number from the form is shown in the failure text, together with the
                // cause's message.
                String retInfo = String.format(ResManager.loadKDString("模型\"%1$s\"导入失败。原因为：%2$s", "DataModelImportPlugin_1", BOS_DATAMODEL_PLUGIN, new Object[0]), number, e.getMessage());
                message.put("error", retInfo);
            }
            // Success is recorded only when no step has put an error.
            if (message.get("error") == null) {
                message.put("success", String.format(ResManager.loadKDString("模型\"%1$s\"导入成功。", "DataModelImportPlugin_2", BOS_DATAMODEL_PLUGIN, new Object[0]), number));
            }
            // bizAppId is returned on both success and caught failure, but not on the early
            // returns above.
            message.put("bizAppId", bizAppId);
            return message;
        }
    }

    @Override
    protected boolean check(ZipEntry zEntry, Map<String, Object> res) {
        // The base checks run first; a failure there has already filled res.
        if (!super.check(zEntry, res)) {
            return false;
        }
        String entryName = zEntry.getName();
        // Accepts only names ending in ".pdm"; anything else fills res with an error and makes
        // doImport return at once.
        if (!entryName.endsWith(".pdm")) {
            res.put("error", ResManager.loadKDString("只支持pdm文件。", "BizImportPagePlugin_2", BOS_DATAMODEL_PLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Fetches the writer from the factory on each call rather than caching it.
     */
    private IPDMDesignMetaWriter getWriter() {
        return PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
    }
}
