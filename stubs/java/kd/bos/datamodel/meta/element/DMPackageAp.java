/*
 * Stand-in for the platform's kd.bos.datamodel.meta.element.DMPackageAp: a package of a data model - its tables
 * (TableAps) and references between them (RelationshipAps).
 */
package kd.bos.datamodel.meta.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.datamodel.meta.element.pdm.RelationShipAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;

public class DMPackageAp extends DataModelBaseElement {
    private final List<TableAp> tableAps = new ArrayList<>();
    private final List<RelationShipAp> relationshipAps = new ArrayList<>();

    @CollectionPropertyAttribute(name = "TableAps", collectionItemPropertyType = TableAp.class)
    public List<TableAp> getTableAps() {
        return tableAps;
    }

    @CollectionPropertyAttribute(name = "RelationshipAps", collectionItemPropertyType = RelationShipAp.class)
    public List<RelationShipAp> getRelationshipAps() {
        return relationshipAps;
    }
}
