/*
 * Stand-in for the platform's kd.bos.list.events.F7SelectedListRemoveEvent: an item was removed from an F7
 * selected list; the param is the removed item's value, null when all were removed.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
