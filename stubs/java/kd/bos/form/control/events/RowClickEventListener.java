/*
 * Stand-in for the platform's kd.bos.form.control.events.RowClickEventListener: gets a grid's row clicks.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
