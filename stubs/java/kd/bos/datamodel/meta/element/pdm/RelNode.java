/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.RelNode: one end of a reference - the table
 * (RelTableId) and its columns (ColumnIds, column references).
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;

public class RelNode extends DataModelBaseElement {
    private String tableId;
    private final List<RefColumnAp> columnIds = new ArrayList<>();

    @SimplePropertyAttribute(name = "RelTableId")
    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    @CollectionPropertyAttribute(name = "ColumnIds", collectionItemPropertyType = RefColumnAp.class)
    public List<RefColumnAp> getColumnIds() {
        return columnIds;
    }
}
