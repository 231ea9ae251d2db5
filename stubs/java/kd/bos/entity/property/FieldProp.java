/*
 * Stand-in for the platform's kd.bos.entity.property.FieldProp: a field of a form's data - its key (name)
 * and its type as written in forms.json; what PropertyChangedArgs and BeforeF7SelectEvent name.
 */
package kd.bos.entity.property;

public class FieldProp {
    private final String name;
    private final String type;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
