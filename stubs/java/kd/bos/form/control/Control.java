/*
 * Stand-in for the platform's kd.bos.form.control.Control: a control of a form page - its key, its view and
 * the plugins listening to its clicks and item clicks; click/itemClick fire the user's action to them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Drops every listener the plugins registered (a new request registers them again on new plugins). */
    public void clearListeners() {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().endsWith("Listeners")) {
                    field.setAccessible(true);
                    try {
                        ((List<?>) field.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicked this control (params: what the client sends with the click). */
    public void click(Map<String, Object> params) {
        ClickEvent event = new ClickEvent(this, params);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }

    /** The user clicked an item of this control (a toolbar or tab item). */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(event);
        }
    }

    /** Appends what the control shows beyond the form's fields (nothing for a plain control). */
    public void render(StringBuilder out) {
    }
}
