/*
 * Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: an object to its map form
 * ("_Type_" + PascalCase properties) and back, through the binder's types.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private final DomainModelBinder binder;

    public DcJsonSerializer(DomainModelBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object obj, Object baseObject) {
        return DataEntitySerializer.toMap(obj);
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, ?> map, Object baseObject) {
        return DataEntitySerializer.fromMap(map, baseObject, binder::bindToType);
    }
}
