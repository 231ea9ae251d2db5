/*
 * Stand-in for the platform's kd.bos.mutex.impl.MutexLockInfo: what a lock request names - the object id,
 * lock group (blank: the group of entity and operation), network-control id, entity, operation, whether
 * it is strict, and the requesting source.
 */
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityKey, String operationKey,
            boolean strict, String source) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
