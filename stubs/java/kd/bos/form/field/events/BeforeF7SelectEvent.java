/*
 * Stand-in for the platform's kd.bos.form.field.events.BeforeF7SelectEvent: a basedata field's selection
 * list is about to open - the field and the ListShowParameter the plugins may add filters to.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FieldProp property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FieldProp property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public FieldProp getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
