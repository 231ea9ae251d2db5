/*
 * Imports uploaded zip packages through an overridable doImport hook. Uploads and removals keep a
 * JSON array in the page cache under "urlarr", each element a one-entry object mapping file name
 * to temporary file URL. Clicking "import" checks that an application is chosen and an attachment
 * exists. confirm then reads the cached array, opens each URL from the temporary file cache as a
 * zip stream, hands it to doImport and gathers the success and error messages it returns. The F7
 * picker for the application field gets extra filters before it opens.
 */
package kd.bos.designer.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;

/**
 * 基础插件，上传文件时、获取导入方法
 *
 */
public class AbstractDataModelImportPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener  {

    private static final Log logger = LogFactory.getLog(AbstractDataModelImportPlugin.class);

    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
    protected static final String URLARR = "urlarr";
    private static final String BIZAPP = "bizapp";


    @Override
    public void registerListener(EventObject e) {
        // "next" is registered too but falls to the default branch of click, so it does nothing
        // unless a subclass overrides click.
        this.addClickListeners("import","next");
        IAttachmentPanel attachmentPanel = (IAttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        BasedataEdit bizApp = this.getView().getControl(BIZAPP);
        // A form without the application field simply gets no F7 filtering.
        if (bizApp != null) {
            bizApp.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "import":
                //判断所属应用是否关联
                Object bizAppObj = this.getModel().getValue(BIZAPP);
                // A chosen application is held as a DynamicObject; null or any other value stops
                // the import with a tip.
                if (!(bizAppObj instanceof DynamicObject)) {
                    this.getView().showTipNotification( ResManager.loadKDString("请关联所属应用。",
                            "AbstractDataModelImportPlugin_4", BOS_DATAMODEL_PLUGIN,new Object[0]) );
                    return;
                }
                if (this.hasNoAttachment()){
                    this.getView().showTipNotification( ResManager.loadKDString("请先上传需要导入的页面。",
                            "AbstractDataModelImportPlugin_5", BOS_DATAMODEL_PLUGIN,new Object[0]) );
                    return;
                }
                // confirm runs with no parameters; its returned map is not used here, since
                // confirm itself returns data to the parent and closes on success.
                this.confirm(null);
                break;
            default:
                break;
        }
    }

    protected boolean hasNoAttachment(){
        //判断附件面板是否没有上传文件
        AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
        List<Map<String,Object>> attachmentData = panel.getAttachmentData();
        return attachmentData.isEmpty();
    }

    @Override
    public void upload(UploadEvent event) {
        // A missing event and an event without URLs both end with the same file-server error
        // message.
        if (event == null) {
            this.getView().showErrorNotification( ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                    "BizImportPagePlugin_3", BOS_DATAMODEL_PLUGIN,new Object[0]));
            return;
        }
        Object[] args = event.getUrls();
        if (args == null) {
            this.getView().showErrorNotification( ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。",
                    "BizImportPagePlugin_3", BOS_DATAMODEL_PLUGIN,new Object[0]));
            return;
        }
        // Each uploaded file replaces any cached entry with the same name. Example: cache
        // [{"a.zip":"u1"}] and an upload of a.zip at u2 leave [{"a.zip":"u2"}], while b.zip at u3
        // gives [{"a.zip":"u1"},{"b.zip":"u3"}].
        for (int n = 0; n < args.length; n++) {
            Map<?, ?> urlInfo = (Map<?, ?>) args[n];
            String urlName = (String) urlInfo.get("name");
            String url = (String) urlInfo.get("url");
            JSONArray urlArr = new JSONArray();
            JSONObject urlObj = new JSONObject();
            urlObj.put(urlName, url);
            urlArr.add(urlObj);
            JSONArray cachedUrls =  JSONArray.parseArray(this.getPageCache().get(URLARR));
            if (cachedUrls != null && cachedUrls.size() > 0) {
                for (int i = 0; i < cachedUrls.size(); i++) {
                    JSONObject cachedUrlObj = (JSONObject) cachedUrls.get(i);
                    if (cachedUrlObj.containsKey(urlName)) {
                        cachedUrls.remove(cachedUrlObj);
                    }
                }
                cachedUrls.addAll(urlArr);
                this.getPageCache().put(URLARR, cachedUrls.toJSONString());
            } else {
                this.getPageCache().put(URLARR, urlArr.toJSONString());
            }
        }
    }
    @Override
    public void remove(UploadEvent event) {
        // Only the first URL of the event is read, and the entry is matched by file name alone.
        Map<?, ?>urlInfo=(Map<?, ?>) event.getUrls()[0];
        String urlName = (String) urlInfo.get("name");
        JSONArray cachedUrls = JSONArray.parseArray(this.getPageCache().get(URLARR));
        if (cachedUrls!=null&&cachedUrls.size()>0){
            for (int i = 0; i < cachedUrls.size(); i++) {
                JSONObject cachedUrlObj = (JSONObject) cachedUrls.get(i);
                if (cachedUrlObj.containsKey(urlName)) {
                    cachedUrls.remove(cachedUrlObj);
                }
            }
            this.getPageCache().put(URLARR, cachedUrls.toJSONString());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Filters are only added when the picker belongs to the application field; they are
        // appended to the filters the list already has.
        if (BIZAPP.equals(event.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>(3);
            // Keeps only rows whose masterid equals a single space.
            QFilter filter = new QFilter("masterid", "=", " ");
            filters.add(filter);
            // 排除指定的业务云和应用
            filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
			filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
            param.getListFilterParameter().getQFilters().addAll(filters);
        }
    }


    /**
     * 导入脚本
     *
     */
    protected Map<String, Object> confirm(Map<String, Object> param) {
        // The array comes from the page cache, not from the attachment panel, so only files seen
        // by upload and not removed are imported.
        JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
        Map<String, Object> map = new HashMap<>(16);
        if (urlArr != null && urlArr.size() > 0) {
            // The loading mask is hidden only after every file has been processed.
            this.getView().showLoading(new LocaleString(" "));
            List<String> errorList = new ArrayList<>(10);
            List<String> successList = new ArrayList<>(10);

            String modelId = "";
            String number = null;
            for (int i = 0; i < urlArr.size(); i++) {
                JSONObject urlObj = (JSONObject) urlArr.get(i);
                Iterator<String> iterator = urlObj.keySet().iterator();
                while (iterator.hasNext()) {
                    String urlName = iterator.next();
                    String url = urlObj.getString(urlName);
                    try {
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        // Both streams are closed after each file, before the next URL is opened.
                        try (InputStream inputStream = cache.getInputStream(url);
                             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                            Map<String, Object> message = this.doImport(zipInputStream, param);
                            // A message with an "error" value counts as failed; any other non-null
                            // message counts as successful with its "success" value, and a null
                            // message counts as neither.
                            if (message != null) {
                                if (message.get("error") != null) {
                                    errorList.add((String)message.get("error")) ;
                                } else {
                                    successList.add((String)message.get("success"));
                                }
                            }
                            // These are overwritten on each file, so the returned map carries the
                            // values of the last imported file; a null message yields "".
                            modelId = message == null ? "" : (String) message.get("modelId");
                            number = message == null ? "" : (String) message.get("number");
                        }

                    } catch (Exception e) {
                        logger.error(e);
                        throw new RuntimeException(e);
                    }

                }
            }
            map.put("modelId", modelId);
            map.put("number", number);
            this.getView().hideLoading();
            // 导入结果提示
            if (errorList.isEmpty()) {
                map.put("success", true);
                this.getView().returnDataToParent(map);
                this.getView().close();
            } else if (successList.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "导入失败：%s",
                        "AbstractDataModelImportPlugin_2", BOS_DATAMODEL_PLUGIN,new Object[0]),
                        SerializationUtils.toJsonString(errorList)));


            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "导入存在部分失败，成功：%s；失败：%s",
                        "AbstractDataModelImportPlugin_3", BOS_DATAMODEL_PLUGIN,new Object[0]),
                        SerializationUtils.toJsonString(successList), SerializationUtils.toJsonString(errorList)));

            }
        } else {
            // Nothing cached shows a tip, and the returned map is empty.
            this.getView().showTipNotification(ResManager.loadKDString("请上传需要安装的部署包。",
                    "BizImportPagePlugin_0", BOS_DATAMODEL_PLUGIN,new Object[0]));

        }
        return map;
    }

    /**
     * Helper for subclasses reading zip entries: a null entry shows the error on the parent view
     * and returns false so the caller can stop.
     */
    protected boolean check(ZipEntry zEntry, Map<String, Object> res) {
        if (zEntry==null ) {
        this.getView().getParentView().showErrorNotification(ResManager.loadKDString("导入信息获取失败。",
                    "BizImportPagePlugin_4", BOS_DATAMODEL_PLUGIN,new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * The default returns an empty map, which confirm counts as a success with a null message and
     * a null modelId, so subclasses override it to do the real import.
     */
    protected Map<String, Object> doImport(ZipInputStream zipInputStream, Map<String, Object> param) throws IOException {
        return new HashMap<>(16);
    }

    private void writeLog(DataModelDesignMeta designMeta) {
        MetadataLogService service;
        try {
            service = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
        } catch (Exception e) {
            logger.error("保存PDM日志失败，err：", e);
        }
    }

}
