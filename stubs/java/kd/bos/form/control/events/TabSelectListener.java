/*
 * Stand-in for the platform's kd.bos.form.control.events.TabSelectListener: gets a tab control's page selections.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
