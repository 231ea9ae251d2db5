/*
 * Stand-in for the platform's kd.bos.entity.BOSRuntime: tells the platform's own apps - those of the
 * business cloud numbered "BOS" - from the others.
 */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return DB.query(DBRoute.meta, "SELECT a.FID FROM bos_devportal_bizapp a JOIN bos_devportal_bizcloud c ON c.FID = a.FBIZCLOUD"
            + " WHERE a.FID = ? AND c.FNUMBER = 'BOS'", new Object[] {appId}, rs -> rs.next());
    }
}
