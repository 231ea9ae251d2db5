/*
 * Stand-in for the platform's kd.bos.form.field.BasedataEdit: the edit of a basedata field; before its
 * selection list opens, BeforeF7SelectEvent goes to its listeners, who may add list filters.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private String entityId;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The user opened the field's selection list: returns the list's parameter as the listeners left it. */
    public ListShowParameter openF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, new FieldProp(key), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
        return parameter;
    }
}
