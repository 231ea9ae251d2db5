/*
 * Stand-in for the platform's kd.bos.entity.property.FieldProp: a field of a form's data - its key (name);
 * what PropertyChangedArgs and BeforeF7SelectEvent name.
 */
package kd.bos.entity.property;

public class FieldProp {
    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
