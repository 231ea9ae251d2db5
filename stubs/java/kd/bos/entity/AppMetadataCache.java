/*
 * Stand-in for the platform's kd.bos.entity.AppMetadataCache: the apps of table bos_devportal_bizapp
 * (read from the database each time).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** The app of that id, or null. */
    public static AppInfo getAppInfo(String appId) {
        List<AppInfo> apps = queryApps("FID = ?", new Object[] {appId});
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** The apps matching a condition on bos_devportal_bizapp's columns, ordered by FSEQ, FNUMBER. */
    public static List<AppInfo> queryApps(String where, Object[] params) {
        String sql = "SELECT FID, FNUMBER, FNAME, FDBROUTE, FISV, FVERSION FROM bos_devportal_bizapp"
            + (where == null ? "" : " WHERE " + where) + " ORDER BY FSEQ, FNUMBER";
        return DB.query(DBRoute.meta, sql, params, rs -> {
            List<AppInfo> apps = new ArrayList<>();
            while (rs.next()) {
                AppInfo app = new AppInfo(rs.getString("FID"), rs.getString("FNUMBER"), rs.getString("FNAME"));
                app.setDbRoute(rs.getString("FDBROUTE"));
                app.setIsv(rs.getString("FISV"));
                app.setVersion(rs.getString("FVERSION"));
                apps.add(app);
            }
            return apps;
        });
    }
}
