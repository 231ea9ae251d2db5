/*
 * Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry entity (its key is the
 * entry's key) - the selected rows (kept by the form's data model, whose current row follows the focus),
 * cell styles, and the user's row and hyperlink clicks fired to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    private FormDataModel model() {
        return (FormDataModel) view.getModel();
    }

    public int[] getSelectRows() {
        return model().getSelectRows(key);
    }

    /** Selects these rows and focuses focusRow (the entry's current row). */
    public void selectRows(int[] rows, int focusRow) {
        model().selectRows(key, rows, focusRow);
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.clear();
        if (styles != null) {
            cellStyles.addAll(styles);
        }
    }

    /** The user selected these rows with the mouse: the last one gets the focus and the row click. */
    public void clickRows(int[] rows) {
        for (int row : rows) {
            if (row < 0 || row >= view.getModel().getEntryRowCount(key)) {
                throw new IllegalArgumentException("entry " + key + " has no row " + row);
            }
        }
        int focus = rows.length == 0 ? -1 : rows[rows.length - 1];
        selectRows(rows, focus);
        RowClickEvent event = new RowClickEvent(this);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }

    /** The user clicked the hyperlink in a cell: the row gets selected, then the listeners get the event. */
    public void clickHyperLink(int row) {
        if (row < 0 || row >= view.getModel().getEntryRowCount(key)) {
            throw new IllegalArgumentException("entry " + key + " has no row " + row);
        }
        selectRows(row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    @Override
    public void render(StringBuilder out) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        int[] selected = getSelectRows();
        out.append("entry ").append(key).append(" (").append(rows.size()).append(" rows");
        if (selected.length > 0) {
            out.append(", selected ").append(java.util.Arrays.toString(selected));
        }
        out.append("):\n");
        for (int i = 0; i < rows.size(); i++) {
            out.append("  ").append(indent(rows, i)).append('[').append(i).append("] ");
            out.append(FormDataModel.format(rows.get(i), styles(i))).append('\n');
        }
    }

    /** Indentation of a row (none for a flat grid). */
    protected String indent(DynamicObjectCollection rows, int row) {
        return "";
    }

    private List<CellStyle> styles(int row) {
        List<CellStyle> list = new ArrayList<>();
        for (CellStyle style : cellStyles) {
            if (style.getRow() == row) {
                list.add(style);
            }
        }
        return list;
    }
}
