/*
 * Stand-in for the platform's kd.bos.form.control.events.DesignerBarEvent: a click on an item of the data-model designer's bar.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class DesignerBarEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String barItemKey;

    public DesignerBarEvent(Object source, String barItemKey) {
        super(source);
        this.barItemKey = barItemKey;
    }

    public String getBarItemKey() {
        return barItemKey;
    }
}
