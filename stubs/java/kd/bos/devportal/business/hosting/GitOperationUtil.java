/*
 * Stand-in for the platform's kd.bos.devportal.business.hosting.GitOperationUtil: the session key prefix of the
 * current user, and beforeGitOperate, which starts the git operation through GitAppPluginProxy.
 */
package kd.bos.devportal.business.hosting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.devportal.git.proxy.GitAppPluginProxy;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitOperationUtil {

    private GitOperationUtil() {
    }

    public static String getSessionByRequestContext() {
        return RequestContext.get().getUserId();
    }

    public static void beforeGitOperate(String operateKey, String id, String type, String sessionId,
            AbstractFormPlugin plugin) {
        Map<String, Object> arg = new HashMap<>(4);
        arg.put("bizappid", id);
        arg.put("gitoperatekey", operateKey);
        arg.put("gitmsg", sessionId);
        arg.put("type", type);
        new GitAppPluginProxy(plugin).invoke("gitOperate", new Object[]{arg});
    }
}
