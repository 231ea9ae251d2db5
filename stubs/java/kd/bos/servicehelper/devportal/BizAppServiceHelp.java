/*
 * Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: the number of an app by id.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class BizAppServiceHelp {
    /** The app's number, or null when there is no such app. */
    public static String getAppNumByAppId(String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }
}
