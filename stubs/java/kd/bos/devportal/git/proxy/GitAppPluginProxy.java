/*
 * Stand-in for the platform's kd.bos.devportal.git.proxy.GitAppPluginProxy: the git entry the model list loads by
 * name. "gitOperate" opens the form of the operation on the list's view: the branch compare form for branchcompare
 * (with the personal repository of setting kd.git.repository), a plain platform form for commit, push, pull, revert
 * and log whose close data comes back to the list under the operation's callback id (log's is one the list does not
 * handle: its own "logCallBack" is its history form's). Every call it is handed
 * (the list's callbacks included) is recorded: the console prints it as "[git] <call>".
 */
package kd.bos.devportal.git.proxy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GitAppPluginProxy {
    private static final Log log = LogFactory.getLog(GitAppPluginProxy.class);

    private static final String FORM_BRANCH_COMPARE = "bos_dm_branchcompare";
    private static final String FORM_COMMIT = "bos_devp_gitcommit";
    private static final String FORM_PUSH = "bos_devp_gitpush";
    private static final String FORM_PULL = "bos_devp_gitpull";
    private static final String FORM_REVERT = "bos_devp_gitrevert";
    private static final String FORM_LOG = "bos_devp_gitlog";

    private final AbstractFormPlugin plugin;

    public GitAppPluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void invoke(String methodName, Object[] args) {
        ((FormView) plugin.getView()).print("[git] " + methodName);
        if ("gitOperate".equals(methodName) && args != null && args.length > 0 && args[0] instanceof Map) {
            gitOperate((Map<String, Object>) args[0]);
        }
    }

    private void gitOperate(Map<String, Object> arg) {
        String operateKey = (String) arg.get("gitoperatekey");
        String bizAppId = (String) arg.get("bizappid");
        IFormView view = plugin.getView();
        String repository = System.getProperty("kd.git.repository", "");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCustomParam("personalgitrepository", repository);
        if ("branchcompare".equals(operateKey)) {
            parameter.setFormId(FORM_BRANCH_COMPARE);
            parameter.setCaption("分支比较");
            parameter.setCustomParam("id", view.getPageCache().get("compareModelId"));
            parameter.setCustomParam("gitrootpath", rootPath(repository));
            parameter.setCloseCallBack(new CloseCallBack(plugin, "SQL_CALL_BACK"));
            view.showForm(parameter);
            return;
        }
        String[] form = operationForms().get(operateKey);
        if (form == null) {
            log.warn("unknown git operation: " + operateKey);
            return;
        }
        parameter.setFormId(form[0]);
        parameter.setCaption(form[1]);
        parameter.setCustomParam("modelId", view.getPageCache().get("modelId"));
        parameter.setCustomParam("type", arg.get("type"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, form[2]));
        view.showForm(parameter);
    }

    /** operation key -> {form id, caption, close callback id}. */
    private static Map<String, String[]> operationForms() {
        Map<String, String[]> forms = new HashMap<>(8);
        forms.put("commit", new String[]{FORM_COMMIT, "提交", "gitCommitNewCallBack"});
        forms.put("push", new String[]{FORM_PUSH, "推送", "gitPushNewCallBack"});
        forms.put("pull", new String[]{FORM_PULL, "拉取", "gitPullUpdateMetaCallBack"});
        forms.put("revert", new String[]{FORM_REVERT, "还原", "gitRestoreCallBack"});
        forms.put("log", new String[]{FORM_LOG, "日志", "gitLogCallBack"});
        return forms;
    }

    /** The repository's root folder with '/' separators ("" when no repository is set). */
    private static String rootPath(String repository) {
        if (repository.trim().isEmpty()) {
            return "";
        }
        try {
            return new File(repository).getCanonicalPath().replace('\\', '/');
        } catch (IOException e) {
            return new File(repository).getAbsolutePath().replace('\\', '/');
        }
    }
}
