/*
 * Stand-in for the platform's kd.bos.entity.operate.Donothing: a toolbar operation that does nothing by
 * itself; the host hands it to beforeDoOperation, where the plugin acts on its operate key.
 */
package kd.bos.entity.operate;

public class Donothing {
    private final String operateKey;

    public Donothing(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
