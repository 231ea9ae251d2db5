/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.diagram.RelationShipSymbolAp: the line of a
 * reference symbol in a diagram, naming the RelationShipAp it draws (RelationShipId).
 */
package kd.bos.datamodel.meta.element.diagram;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;

public class RelationShipSymbolAp extends DataModelBaseElement {
    private String relationShipId;

    @SimplePropertyAttribute(name = "RelationShipId")
    public String getRelationShipId() {
        return relationShipId;
    }

    public void setRelationShipId(String relationShipId) {
        this.relationShipId = relationShipId;
    }
}
