/*
 * Stand-in for the platform's kd.bos.mutex.DataMutex: the data locks of this program, kept in memory - one
 * lock per (group, entity, object), held by a user and a page; the page that holds a lock may take it again.
 */
package kd.bos.mutex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String objId, String groupId, String entityKey) {
        return groupId + "|" + entityKey + "|" + objId;
    }

    /** Takes the lock for the user and page, or - when another page holds it - returns false. */
    public boolean require(String objId, String groupId, String entityKey, String operationKey, String userId, String pageId) {
        Map<String, String> lock = new HashMap<>();
        lock.put("userid", userId);
        lock.put("opkey", operationKey);
        lock.put("pageid", pageId);
        Map<String, String> held = LOCKS.merge(key(objId, groupId, entityKey), lock,
            (old, wanted) -> Objects.equals(old.get("pageid"), wanted.get("pageid")) ? wanted : old);
        return held == lock;
    }

    public void release(String objId, String groupId, String entityKey) {
        LOCKS.remove(key(objId, groupId, entityKey));
    }

    /** Frees the locks a page holds: the page was closed. */
    public static void releasePage(String pageId) {
        LOCKS.values().removeIf(lock -> Objects.equals(lock.get("pageid"), pageId));
    }

    /** The lock's holder (userid, opkey, pageid), or an empty map when it is free. */
    public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
        Map<String, String> lock = LOCKS.get(key(objId, groupId, entityKey));
        return lock == null ? Collections.emptyMap() : Collections.unmodifiableMap(lock);
    }

    @Override
    public void close() {
    }
}
