/*
 * Stand-in for the platform's kd.bos.form.operate.MutexHelper: takes and clears the edit lock of an object
 * for a form's page (through DataMutex); the lock group of an entity's operation is the operation key.
 */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }

    /** Takes the lock for the view's page (again, if it holds it); on failure says in errorMsg who holds it. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errorMsg) {
        String groupId = info.getGroupId() == null || info.getGroupId().isBlank()
            ? getMutexGroupId(info.getEntityKey(), info.getOperationKey()) : info.getGroupId();
        try (DataMutex mutex = DataMutex.create()) {
            if (mutex.require(info.getDataObjId(), groupId, info.getEntityKey(), info.getOperationKey(),
                    RequestContext.get().getUserId(), view.getPageId())) {
                return true;
            }
            String userId = mutex.getLockInfo(info.getDataObjId(), groupId, info.getEntityKey()).get("userid");
            String userName = userId == null ? null : DB.query(DBRoute.base, "SELECT FNAME FROM bos_user WHERE FID = ?",
                new Object[] {Long.valueOf(userId)}, rs -> rs.next() ? rs.getString(1) : null);
            errorMsg.append(String.format("%s 正在编辑该记录（%s），当前以查看方式打开。", userName != null ? userName : userId,
                info.getOperationKey()));
            return false;
        }
    }

    /** Clears a lock whose page is gone, so that another page can take it. */
    public static void clearErrLockByWebSocket(String entityKey, String objId, String operationKey) {
        try (DataMutex mutex = DataMutex.create()) {
            mutex.release(objId, getMutexGroupId(entityKey, operationKey), entityKey);
        }
    }
}
