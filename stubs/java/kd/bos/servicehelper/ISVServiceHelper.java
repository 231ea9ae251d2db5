/*
 * Stand-in for the platform's kd.bos.servicehelper.ISVServiceHelper: whether the current developer
 * (ISVService, setting kd.isv.id) is Kingdee itself.
 */
package kd.bos.servicehelper;

import kd.bos.isv.ISVService;

public class ISVServiceHelper {
    public static boolean isKingdeeISV() {
        return "kingdee".equals(ISVService.getISVInfo().getId());
    }
}
