/*
 * Stand-in for the platform's kd.bos.form.CloseCallBack: the opener's plugin and the action id that get the
 * child form's return data (ClosedCallBackEvent) when the child closes.
 */
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setControlKey(String controlKey) {
    }
}
