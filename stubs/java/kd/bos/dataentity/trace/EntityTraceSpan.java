/*
 * Stand-in for the platform's kd.bos.dataentity.trace.EntityTraceSpan: a named span that keeps the tags it is given
 * until it is closed; nothing is sent anywhere.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private boolean closed;

    public EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
