/*
 * Stand-in for the platform's kd.bos.metadata.dao.MetadataSerializer: the metadata serializer of a named domain
 * ("PhysicalDataModel").
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataSerializer extends AbstractMetadataSerializer {
    public MetadataSerializer(String modelType) {
        super(new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false)));
    }
}
