/*
 * Stand-in for the platform's kd.bos.form.control.events.RowClickEvent: a click on a grid row (the source is the grid).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
