/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.RelationShipAp: a reference between two tables
 * of a package - its cardinality (Type) and its start and end nodes.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;

public class RelationShipAp extends DataModelBaseElement {
    private String type;
    private RelNode relStart;
    private RelNode relEnd;

    @SimplePropertyAttribute(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @ComplexPropertyAttribute(name = "RelStart")
    public RelNode getRelStart() {
        return relStart;
    }

    public void setRelStart(RelNode relStart) {
        this.relStart = relStart;
    }

    @ComplexPropertyAttribute(name = "RelEnd")
    public RelNode getRelEnd() {
        return relEnd;
    }

    public void setRelEnd(RelNode relEnd) {
        this.relEnd = relEnd;
    }
}
