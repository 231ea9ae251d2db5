/*
 * Stand-in for the platform's kd.bos.form.operate.IFormMutexService: the lock service of a form view;
 * destoryLockingPage frees the object's lock from the pages that hold it, except the pages named.
 */
package kd.bos.form.operate;

import java.util.List;

import kd.bos.mutex.DataMutex;

public interface IFormMutexService {
    default void destoryLockingPage(String entityKey, String objId, String operationKey, boolean closePage, List<String> keepPageIds) {
        try (DataMutex mutex = DataMutex.create()) {
            String groupId = MutexHelper.getMutexGroupId(entityKey, operationKey);
            String pageId = mutex.getLockInfo(objId, groupId, entityKey).get("pageid");
            if (pageId != null && (keepPageIds == null || !keepPageIds.contains(pageId))) {
                mutex.release(objId, groupId, entityKey);
            }
        }
    }
}
