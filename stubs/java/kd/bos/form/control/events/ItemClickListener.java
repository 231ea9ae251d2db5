/*
 * Stand-in for the platform's kd.bos.form.control.events.ItemClickListener: gets the item clicks of a toolbar or tab.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
