/*
 * Stand-in for the platform's kd.bos.metadata.deploy.DeployMetadata: what a deploy file holds - the design rows
 * of one model (model first, then its diagram, each with its XML) and the version; its XML (DcxmlSerializer
 * with getDCBinder()) is the content of "<number>.kpdm".
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class DeployMetadata {
    private static final DomainModelBinder DC_BINDER = new DomainModelBinder(DomainModelType.getDomainModelType("DeployMetadata", false));

    private long version;
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    public static DomainModelBinder getDCBinder() {
        return DC_BINDER;
    }

    @SimplePropertyAttribute(name = "Version")
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @CollectionPropertyAttribute(name = "DesignMetas")
    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }

    /** The deploy file "<path><number of the first design row>.kpdm" with this metadata's XML. */
    public DeployFile toDeployFile(String path) {
        String number = designMetas.isEmpty() ? "" : designMetas.get(0).getNumber();
        DcxmlSerializer serializer = new DcxmlSerializer(DC_BINDER);
        serializer.setIndent(true);
        serializer.setNewlines(true);
        return new DeployFile(path + number + ".kpdm", serializer.serializeToString(this, null));
    }
}
