/*
 * Stand-in for the platform's kd.bos.metadata.dao.AbstractMetadataSerializer: the map form of metadata and
 * elements ("_Type_" + PascalCase properties, defaults left out) and back, for one metadata domain.
 */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public abstract class AbstractMetadataSerializer {
    private final DomainModelBinder binder;

    protected AbstractMetadataSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object obj) {
        return DataEntitySerializer.toMap(obj);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object baseObject) {
        return DataEntitySerializer.fromMap(map, baseObject, binder::bindToType);
    }

    /** The XML of the metadata (the same tree as the map form). */
    public String buildDiffXml(Object metadata, Object baseMetadata, boolean indent) {
        return DataEntitySerializer.toXmlString(metadata, indent);
    }
}
