/*
 * Stand-in for the platform's kd.bos.form.control.events.ClickEvent: a click on a control (the source) with the client's parameters.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> paramsMap;

    public ClickEvent(Object source, Map<String, Object> paramsMap) {
        super(source);
        this.paramsMap = paramsMap == null ? new LinkedHashMap<>() : paramsMap;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
