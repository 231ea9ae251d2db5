/*
 * Stand-in for the platform's kd.bos.service.ServiceFactory: gives the implementation of a service
 * interface - BizAppService reads the apps table; a service with no implementation here gives null.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class ServiceFactory {
    private static final BizAppService BIZ_APP_SERVICE = cloudId -> {
        List<String> ids = new ArrayList<>();
        for (AppInfo app : AppMetadataCache.queryApps("FBIZCLOUD = ?", new Object[] {cloudId})) {
            ids.add(app.getId());
        }
        return ids;
    };

    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == BizAppService.class) {
            return serviceClass.cast(BIZ_APP_SERVICE);
        }
        return null;
    }
}
