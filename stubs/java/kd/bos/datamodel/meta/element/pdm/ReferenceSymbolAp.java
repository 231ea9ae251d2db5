/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.ReferenceSymbolAp: a reference drawn in a
 * diagram - its source and destination table symbols, the relationship line and the sides the line uses.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;
import kd.bos.datamodel.meta.element.diagram.RelationShipSymbolAp;

public class ReferenceSymbolAp extends DataModelBaseElement {
    private TableSymbolAp sourceSymbol;
    private TableSymbolAp destinationSymbol;
    private RelationShipSymbolAp relationShipSymbol;
    private String sourceLinePoint;
    private String destinationLinePoint;

    @ComplexPropertyAttribute(name = "SourceSymbol")
    public TableSymbolAp getSourceSymbol() {
        return sourceSymbol;
    }

    public void setSourceSymbol(TableSymbolAp sourceSymbol) {
        this.sourceSymbol = sourceSymbol;
    }

    @ComplexPropertyAttribute(name = "DestinationSymbol")
    public TableSymbolAp getDestinationSymbol() {
        return destinationSymbol;
    }

    public void setDestinationSymbol(TableSymbolAp destinationSymbol) {
        this.destinationSymbol = destinationSymbol;
    }

    @ComplexPropertyAttribute(name = "RelationShipSymbol")
    public RelationShipSymbolAp getRelationShipSymbol() {
        return relationShipSymbol;
    }

    public void setRelationShipSymbol(RelationShipSymbolAp relationShipSymbol) {
        this.relationShipSymbol = relationShipSymbol;
    }

    @SimplePropertyAttribute(name = "SourceLinePoint")
    public String getSourceLinePoint() {
        return sourceLinePoint;
    }

    public void setSourceLinePoint(String sourceLinePoint) {
        this.sourceLinePoint = sourceLinePoint;
    }

    @SimplePropertyAttribute(name = "DestinationLinePoint")
    public String getDestinationLinePoint() {
        return destinationLinePoint;
    }

    public void setDestinationLinePoint(String destinationLinePoint) {
        this.destinationLinePoint = destinationLinePoint;
    }
}
