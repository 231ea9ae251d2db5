/*
 * Stand-in for the platform's kd.bos.form.control.events.datamodel.TableClickListener: gets the designer's
 * table clicks.
 */
package kd.bos.form.control.events.datamodel;

public interface TableClickListener {
    void tableClick(TableClickEvent e);
}
