/*
 * Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent: the user clicked a hyperlink cell of
 * a grid - its row; the source is the grid.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
