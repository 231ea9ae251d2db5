/*
 * Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: checks a user's right
 * on an entity's permission item against the grant rows of table bos_permission (a blank app or org there
 * grants it in every app or org).
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    /** 1 when granted, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        boolean granted = DB.query(DBRoute.base, "SELECT FID FROM bos_permission WHERE FUSERID = ? AND FENTITYNUM = ? AND FPERMITEMID = ?"
            + " AND (FAPPID IS NULL OR FAPPID = ' ' OR FAPPID = ?) AND (FORGID = 0 OR FORGID = ?)",
            new Object[] {userId, entityNum, permItemId, appId, orgId}, rs -> rs.next());
        return granted ? 1 : 0;
    }
}
