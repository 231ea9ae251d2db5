/*
 * Stand-in for the platform's kd.bos.form.field.ComboEdit: the edit of a combo field - the items the user
 * can pick from.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    @Override
    public void render(StringBuilder out) {
        if (!comboItems.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : comboItems) {
                String caption = item.getCaption() == null ? null : item.getCaption().getLocaleValue();
                items.add(item.getValue() + (caption == null || caption.equals(item.getValue()) ? "" : "=" + caption));
            }
            out.append("combo ").append(key).append(": ").append(String.join(", ", items)).append('\n');
        }
    }
}
