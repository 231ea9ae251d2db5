/*
 * Stand-in for the platform's kd.bos.form.control.DesignerBarListener: gets the clicks on the data-model
 * designer's bar.
 */
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {
    void designerBarClick(DesignerBarEvent e);
}
