/*
 * Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: the metadata of an app,
 * from its bos_devportal_bizapp row.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /** The app's metadata, or null when there is no such app. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withRuntime) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        return app == null ? null : new AppMetadata(app);
    }
}
