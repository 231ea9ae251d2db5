/*
 * Stand-in for the platform's kd.bos.form.IFormView: one open form page - its show parameter, data model,
 * controls, page cache, parent and children; it opens child forms, returns data to its opener and records
 * what it shows the user (notifications, confirms, urls, downloads, visibility) for the console to print.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    /** The control with this key (a declared control, an entry grid or a field edit), or null. */
    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    void showLoading(LocaleString tip);

    void hideLoading();

    void openUrl(String url);

    void download(String url);
}
