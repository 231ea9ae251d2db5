/*
 * Stand-in for the platform's kd.bos.form.control.events.ClickListener: gets the clicks of a control (the event is a ClickEvent whose source is the control).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
