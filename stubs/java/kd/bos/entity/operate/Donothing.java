/*
 * Stand-in for the platform's kd.bos.entity.operate.Donothing: a toolbar operation that does nothing by
 * itself; the host hands it to beforeDoOperation, where the plugin acts on its operate key.
 */
package kd.bos.entity.operate;

public class Donothing {
    private String operateKey;
    private String entityId;

    public Donothing() {
    }

    public Donothing(String entityId, String operateKey) {
        this.entityId = entityId;
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
