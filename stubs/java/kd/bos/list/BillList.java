/*
 * Stand-in for the platform's kd.bos.list.BillList: the row list of a list form - the rows read from the
 * form's table (each a DynamicObject with the list fields and its primary key as "id") and the rows the
 * user selected.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> newRows) {
        rows.clear();
        rows.addAll(newRows);
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection collection = new ListSelectedRowCollection();
        for (int row : selected) {
            collection.add(new ListSelectedRow(rows.get(row).getPkValue()));
        }
        return collection;
    }

    /** The user selected these rows, in this order. */
    public void selectRows(int[] newSelection) {
        for (int row : newSelection) {
            if (row < 0 || row >= rows.size()) {
                throw new IllegalArgumentException("list " + key + " has no row " + row);
            }
        }
        selected.clear();
        for (int row : newSelection) {
            selected.add(row);
        }
    }

    @Override
    public void render(StringBuilder out) {
        out.append("list ").append(key).append(" (").append(rows.size()).append(" rows");
        if (!selected.isEmpty()) {
            out.append(", selected ").append(selected);
        }
        out.append("):\n");
        for (int i = 0; i < rows.size(); i++) {
            out.append("  [").append(i).append("] ").append(FormDataModel.format(rows.get(i), null)).append('\n');
        }
    }
}
