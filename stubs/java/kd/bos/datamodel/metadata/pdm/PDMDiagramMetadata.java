/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata: the diagrams of a model
 * (PhysicalDiagramAps) under the model's header; stored in its own design row.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.metadata.DataModelMetadata;

public class PDMDiagramMetadata extends DataModelMetadata {
    private final List<PhysicalDiagram> physicalDiagramAps = new ArrayList<>();

    @CollectionPropertyAttribute(name = "PhysicalDiagramAps", collectionItemPropertyType = PhysicalDiagram.class)
    public List<PhysicalDiagram> getPhysicalDiagramAps() {
        return physicalDiagramAps;
    }
}
