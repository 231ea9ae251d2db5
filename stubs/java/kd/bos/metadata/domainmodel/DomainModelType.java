/*
 * Stand-in for the platform's kd.bos.metadata.domainmodel.DomainModelType: a named metadata domain
 * ("PhysicalDataModel", "DeployMetadata"); here every domain knows every serializable type of the stand-in,
 * by simple class name, so one registry resolves the "_Type_" of any element or metadata.
 */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.diagram.RelationShipSymbolAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.Position;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.ReferenceSymbolAp;
import kd.bos.datamodel.meta.element.pdm.RelNode;
import kd.bos.datamodel.meta.element.pdm.RelationShipAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.meta.element.pdm.TableSymbolAp;
import kd.bos.datamodel.metadata.DMClientMetadata;
import kd.bos.datamodel.metadata.pdm.PDMDiagramDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.metadata.deploy.DeployMetadata;

public class DomainModelType {
    private static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();

    static {
        for (Class<?> c : new Class<?>[] {PDMEntityMetadata.class, PDMDiagramMetadata.class, DMPackageAp.class,
                TableAp.class, ColumnAp.class, IndexAp.class, PrimaryKeyAp.class, RefColumnAp.class, RelationShipAp.class,
                RelNode.class, PhysicalDiagram.class, TableSymbolAp.class, ReferenceSymbolAp.class,
                RelationShipSymbolAp.class, Position.class, DMClientMetadata.class, DeployMetadata.class,
                PDMEntityDesignMeta.class, PDMDiagramDesignMeta.class}) {
            TYPES.put(c.getSimpleName(), c);
        }
    }

    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean loadFromCache) {
        return new DomainModelType(name);
    }

    /** The class serialized under a type name; fails naming the unknown type. */
    public Class<?> getType(String typeName) {
        Class<?> cls = TYPES.get(typeName);
        if (cls == null) {
            throw new IllegalArgumentException("unknown metadata type '" + typeName + "' in domain " + name);
        }
        return cls;
    }
}
