/*
 * Stand-in for the platform's kd.bos.dataentity.trace.EntityTraceSpan: a trace span; nothing is traced here,
 * so its tags and its closing go nowhere.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public void addTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
