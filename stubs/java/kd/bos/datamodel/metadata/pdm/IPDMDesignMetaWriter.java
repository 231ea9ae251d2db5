/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter: turns the designer content into
 * a model, a model into draft or submitted design rows, and stores or drops them.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.List;
import java.util.Map;

import kd.bos.datamodel.metadata.DataModelDesignMeta;

public interface IPDMDesignMetaWriter {
    PDMEntityMetadata convertToMetadata(Map<String, Object> content);

    List<DataModelDesignMeta> convertToDeltaDesignMeta(PDMEntityMetadata metadata);

    List<DataModelDesignMeta> convertToMDesignMeta(PDMEntityMetadata metadata);

    void save(List<DataModelDesignMeta> designMetas);

    void deleteDeltaData(String id);
}
