/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.pdm.PhysicalDiagram: one diagram of a package (its
 * ParentId) with the table symbols and reference symbols drawn in it.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.datamodel.meta.element.DataModelBaseElement;

public class PhysicalDiagram extends DataModelBaseElement {
    private final List<TableSymbolAp> tableSymbolAps = new ArrayList<>();
    private final List<ReferenceSymbolAp> referenceSymbolAps = new ArrayList<>();

    @CollectionPropertyAttribute(name = "TableSymbolAps", collectionItemPropertyType = TableSymbolAp.class)
    public List<TableSymbolAp> getTableSymbolAps() {
        return tableSymbolAps;
    }

    @CollectionPropertyAttribute(name = "ReferenceSymbolAps", collectionItemPropertyType = ReferenceSymbolAp.class)
    public List<ReferenceSymbolAp> getReferenceSymbolAps() {
        return referenceSymbolAps;
    }
}
