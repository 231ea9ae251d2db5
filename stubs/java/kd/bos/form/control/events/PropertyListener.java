/*
 * Stand-in for the platform's kd.bos.form.control.events.PropertyListener: gets the designer's property events: the editor is asked for (click) or a display alias is asked for.
 */
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);

    void getPropertyAlias(PropertyEvent e);
}
