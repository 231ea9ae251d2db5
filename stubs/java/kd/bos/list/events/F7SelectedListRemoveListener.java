/*
 * Stand-in for the platform's kd.bos.list.events.F7SelectedListRemoveListener: gets an F7 selected list's
 * removals (one item or all).
 */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent event);
}
