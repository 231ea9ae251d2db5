/*
 * Stand-in for the platform's kd.bos.form.control.TreeEntryGrid: an entry grid whose rows nest by the row
 * field "pid" (the parent row's id); expanding a row changes nothing shown.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryGrid extends EntryGrid {
    /** Selects one row (clearOthers: drop the other selected rows); a negative row clears the selection. */
    public void selectRows(int row, boolean clearOthers) {
        selectRows(row);
    }

    public void expand(int row) {
    }

    @Override
    protected String indent(DynamicObjectCollection rows, int row) {
        StringBuilder indent = new StringBuilder();
        Object pid = rows.get(row).get("pid");
        for (int depth = 0; depth < rows.size() && pid != null && !"0".equals(pid.toString()); depth++) {
            indent.append("  ");
            DynamicObject parent = null;
            for (DynamicObject candidate : rows) {
                if (pid.toString().equals(String.valueOf(candidate.getPkValue()))) {
                    parent = candidate;
                }
            }
            pid = parent == null ? null : parent.get("pid");
        }
        return indent.toString();
    }
}
