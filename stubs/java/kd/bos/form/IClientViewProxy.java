/*
 * Stand-in for the platform's kd.bos.form.IClientViewProxy: the view's line to the web client - actions
 * sent to it (recorded and printed; "f5Refresh" reloads the page) and the client's local storage, whose value
 * comes back to the plugins as clientCallBack.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void getClientLocalStorage(String key);
}
