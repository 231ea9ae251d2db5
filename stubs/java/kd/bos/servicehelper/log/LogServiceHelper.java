/*
 * Stand-in for the platform's kd.bos.servicehelper.log.LogServiceHelper: stores an app operation-log entry
 * as a row of table bos_applog.
 */
package kd.bos.servicehelper.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DB.update(DBRoute.base, "INSERT INTO bos_applog (FID, FUSERID, FBIZAPPID, FBIZOBJID, FORGID, FOPTIME, FCLIENTTYPE, FCLIENTIP,"
            + " FOPNAME, FOPDESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genGlobalLongId(), info.getUserID(),
                info.getBizAppID(), info.getBizObjID(), info.getOrgID(), info.getOpTime(), info.getClientType(), info.getClientIP(),
                info.getOpName(), info.getOpDescription()});
    }
}
