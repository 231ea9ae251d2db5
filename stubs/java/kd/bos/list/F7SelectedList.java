/*
 * Stand-in for the platform's kd.bos.list.F7SelectedList: the list of picked items next to an F7 list; the
 * user's removal of one item (or all) fires F7SelectedListRemoveEvent to its listeners.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Adds the items whose value is not listed yet. */
    public void addItems(List<ValueTextItem> newItems) {
        for (ValueTextItem item : newItems) {
            if (items.stream().noneMatch(old -> old.getValue().equals(item.getValue()))) {
                items.add(item);
            }
        }
    }

    public void removeItem(String value) {
        items.removeIf(item -> item.getValue().equals(value));
    }

    /** The user removed the item with this value (null: all items). */
    public void userRemove(String value) {
        if (value == null) {
            items.clear();
        } else {
            removeItem(value);
        }
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener listener : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            listener.RemoveClick(event);
        }
    }

    @Override
    public void render(StringBuilder out) {
        List<String> values = new ArrayList<>();
        for (ValueTextItem item : items) {
            values.add(item.getValue());
        }
        out.append("selected list ").append(key).append(": ").append(String.join(", ", values)).append('\n');
    }
}
