/*
 * Stand-in for the platform's kd.bos.dataentity.trace.EntityTracer: opens a trace span (which traces nothing).
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
