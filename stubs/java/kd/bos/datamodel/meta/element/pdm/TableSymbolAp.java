/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.TableSymbolAp: a table drawn in a diagram -
 * the table's id (TableId) and its Position.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;

public class TableSymbolAp extends DataModelBaseElement {
    private String tableId;
    private Position position = new Position();

    @SimplePropertyAttribute(name = "TableId")
    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    @ComplexPropertyAttribute(name = "Position")
    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
