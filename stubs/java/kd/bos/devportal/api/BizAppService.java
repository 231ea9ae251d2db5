/*
 * Stand-in for the platform's kd.bos.devportal.api.BizAppService: the app service of the developer portal
 * (ServiceFactory gives the implementation that reads bos_devportal_bizapp).
 */
package kd.bos.devportal.api;

import java.util.List;

public interface BizAppService {
    /** The ids of the apps of a business cloud. */
    List<String> getAppsIdByCloudId(String cloudId);
}
