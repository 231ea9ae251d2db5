/*
 * Compares the current PDM data model with the copy committed on a chosen Git branch, then hands
 * the differences to a script-generation form. When new data is created, it reads the personal
 * repository path and Git root path from the show parameters, fills the branch combo and derives a
 * default model directory. Clicking OK loads the design metadata by id, fetches the branch's last
 * committed .kpdm file and compares the two. A non-empty result opens a modal form, and return
 * data from that form is passed to the parent before this view closes.
 */
package kd.bos.designer.plugin.compare;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.dao.PDMEntityMetaBuilder;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.designer.plugin.PDMModelCompare;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;

/**
 * @Description PDM模型对比插件,本地模型和其他分支的模型对比 pdm模型对比
 */
public class DataModelBranchComparePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(DataModelBranchComparePlugin.class);

    private static final String PATH = "path";
    private static final String BRANCH = "branch";

    private static final String BTN_OK = "btnok";

    private static final String GITROOTPATH = "gitrootpath";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";

    /**
     * Action id that links the modal form opened in buildSql to the check in closedCallBack.
     */
    private static final String SQL_CALL_BACK = "SQL_CALL_BACK";

    private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click does not check which control fired the event.
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String personalRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
        String path = (String) parameter.getCustomParam(GITROOTPATH);
        // 初始化显示分支
        this.initBranch(personalRepository);
        // 模型文件路径初始化为git模型文件同根路径
        this.setDataModelPath(path);

    }

    /**
     * Opens the repository through its .git directory. If opening or listing fails, the error is
     * logged, a notification is shown and the combo keeps no items.
     */
    private void initBranch(String personalRepository) {
        String path = personalRepository + File.separator + ".git";
        File file = new File(path);
        try (Git git = Git.open(file)) {
            // 列出远程和本地分支
            List<Ref> refList = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            List<ComboItem> items = new ArrayList<ComboItem>(refList.size());
            for (Ref ref : refList) {
                // Ref names are shortened for display: "refs/heads/dev" becomes "dev" and
                // "refs/remotes/origin/dev" becomes "remotes/origin/dev". click rebuilds the full
                // ref from this shortened value.
                String name = ref.getName();
                // 过滤掉cherry-pick分支
                if (name.contains("cherry-pick"))
                    continue;
                if (name.contains("refs/heads/"))
                    name = name.replace("refs/heads/", "");
                if (name.contains("refs/"))
                    name = name.replace("refs/", "");
                // The caption and the stored value are the same shortened name, so the model's
                // branch value is what click later expands.
                ComboItem item = new ComboItem(new LocaleString(name), name);
                items.add(item);
            }
            ComboEdit comboEdit = this.getControl(BRANCH);
            comboEdit.setComboItems(items);
        } catch (IOException | GitAPIException e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("读取Git仓库的分支失败，请检查个人仓库目录。",
                "DataModelBranchComparePlugin_4", BOS_DATAMODEL_PLUGIN));

        }

    }

    /**
     * 设置模型路径
     * 
     * @param path git根路径
     */
    private void setDataModelPath(String path) {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
        String appNumber = appInfo.getNumber();
        // Keeps path segments up to and including the first numeric one, then appends pdm and the
        // app number. For example, "a/b/123/c" with app number X gives "a/b/123/pdm/X". With no
        // numeric segment, every segment is kept, so "a/b" gives "a/b/pdm/X".
        String[] splitPath = path.split("/");
        StringBuilder builder = new StringBuilder();
        for (String p : splitPath) {
            // isParsable also accepts forms such as "1.5" or "-3", so such a segment ends the
            // prefix too.
            if (NumberUtils.isParsable(p)) {
                builder.append(p).append("/");
                break;
            }
            builder.append(p).append("/");
        }
        builder.append("pdm").append("/").append(appNumber);
        this.getModel().setValue(PATH, builder.toString());
    }

    @Override
    public void click(EventObject evt) {
        String branch = (String) this.getModel().getValue(BRANCH);
        if (StringUtils.isBlank(branch)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择分支。", "DataModelBranchComparePlugin_0", BOS_DATAMODEL_PLUGIN));
            return;
        }
        // 当前模型id
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Id of the model being compared, used both to load its design metadata and to pass on to
        // the script form.
        String id = (String) parameter.getCustomParam("id");
        // git中模型目录
        String path = (String) this.getModel().getValue(PATH);
        // 个人git仓库目录
        String personalRepository = (String) parameter.getCustomParam(PERSONALGITREPOSITORY);
        // 加载当前模型
        IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        PDMEntityMetadata designMeta = (PDMEntityMetadata) reader.loadBaseMeta(id, DMMetaCategory.MDataModel);
        String number = designMeta.getNumber();
        String bizAppId = designMeta.getBizappId();
        String name = number + ".kpdm";
        // Reverses the shortening done in initBranch. "remotes/origin/dev" becomes
        // "refs/remotes/origin/dev", and "dev" becomes "refs/heads/dev".
        if (branch.contains("remotes")) {
            branch = "refs/" + branch;
        } else {
            branch = "refs/heads/" + branch;
        }
        // The branch copy is expected at the model directory followed by the model number with the
        // .kpdm extension.
        String pdmPath = path + "/" + name;
        String lastCommitFile =
            GitOperationUtils.getRemoteLastCommitFile(personalRepository, pdmPath, branch);
        // 分支中没有该模型文件时直接提示
        if (StringUtils.isBlank(lastCommitFile)) {
            String tips = ResManager.loadKDString("在Git仓库没有找到该文件，请检查文件在仓库是否存在或者模型目录是否正确。",
                "DataModelBranchComparePlugin_1", BOS_DATAMODEL_PLUGIN);
            this.getView().showTipNotification(tips);
            return;
        }
        // If the file cannot be built into metadata and null comes back, click ends without any
        // message.
        PDMEntityMetadata branchEntityMeta = PDMEntityMetaBuilder.buildPDMEntityMetadata(lastCommitFile);
        if (branchEntityMeta != null) {
            // 当前模型跟git仓库模型对比
            PDMModelCompare compare = new PDMModelCompare();
            // The branch model is passed first and the current design second. An empty map means
            // the two match.
            Map<String, Map<String, String>> sqlParameter = compare.comparePDModel(branchEntityMeta, designMeta);
            // 与所选git分支模型无差异时提示
            if (sqlParameter.isEmpty()) {
                String tips = ResManager.loadKDString("当前模型与Git仓库模型无差异。",
                    "DataModelBranchComparePlugin_2", BOS_DATAMODEL_PLUGIN);
                this.getView().showTipNotification(tips);
                return;
            }
            buildSql(sqlParameter, id, number, bizAppId);
        }
    }

    @Override public void closedCallBack(ClosedCallBackEvent e) {
        // Only reacts to the script form closing with data. Closing it without data leaves this
        // form open for another comparison.
        if (e.getReturnData() != null && SQL_CALL_BACK.equals(e.getActionId())) {
            this.getView().returnDataToParent(e.getReturnData());
            this.getView().close();
        }
    }

    /**
     * Builds no SQL itself. It opens the bos_dm_submit form modally with the comparison map and
     * the model's id, number and app id, and registers this plugin for the close callback.
     */
    private void buildSql(Map<String, Map<String, String>> sqlParameter, String id, String number, String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_dm_submit");
        parameter.setCaption(ResManager.loadKDString("生成脚本", "DataModelBranchComparePlugin_3", BOS_DATAMODEL_PLUGIN));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sqlParameter", sqlParameter);
        parameter.setCustomParam("number", number);
        parameter.setCustomParam("openType", "modelList");
        parameter.setCustomParam("modelId", id);
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, SQL_CALL_BACK));
        this.getView().showForm(parameter);
    }
}
