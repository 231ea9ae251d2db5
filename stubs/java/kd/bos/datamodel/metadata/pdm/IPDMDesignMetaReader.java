/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader: loads a stored model - for the
 * designer (draft first), its design row, or the last submitted model / diagram.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.Map;

import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.DataModelMetadata;

public interface IPDMDesignMetaReader {
    /** The designer content {"dmmeta": map form of the model with its diagram}; the saved draft if there is one. */
    Map<String, Object> loadDesignMeta(String id);

    /** The design row of the model; fails naming the id when there is none. */
    DataModelDesignMeta loadEntityDesignMeta(String id);

    /** The last submitted PDMEntityMetadata (MDataModel) or PDMDiagramMetadata (MDiagram, null when none). */
    DataModelMetadata loadBaseMeta(String id, DMMetaCategory category);
}
