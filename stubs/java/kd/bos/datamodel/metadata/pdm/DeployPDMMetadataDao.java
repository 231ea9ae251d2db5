/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao: the deploy form of a model -
 * a DeployMetadata of its submitted design rows (model, diagram) and the file "<number>.kpdm" holding its XML.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;

public class DeployPDMMetadataDao {
    private DeployPDMMetadataDao() {
    }

    /** The deploy files of the last submitted model: "<number>.kpdm" first; none when the model is not stored. */
    public static List<DeployFile> getDataModelDeployFile(String id) {
        List<DeployFile> files = new ArrayList<>(1);
        DeployMetadata deploy = getDataModelMetadata(id);
        if (deploy != null) {
            files.add(deploy.toDeployFile(""));
        }
        return files;
    }

    /** The deploy files of design rows in hand (not stored), in the same form. */
    public static List<DeployFile> getDataModelMetadata(DataModelDesignMeta model, DataModelDesignMeta diagram) {
        List<DeployFile> files = new ArrayList<>(1);
        files.add(build(model, diagram).toDeployFile(""));
        return files;
    }

    /** The deploy metadata of the last submitted model, or null when no model has this id. */
    public static DeployMetadata getDataModelMetadata(String id) {
        PDMEntityDesignMeta model = PDMDesignMetaDao.loadEntityRow(id);
        if (model == null) {
            return null;
        }
        return build(model, PDMDesignMetaDao.loadDiagramRow(id));
    }

    private static DeployMetadata build(DataModelDesignMeta model, DataModelDesignMeta diagram) {
        DeployMetadata deploy = new DeployMetadata();
        deploy.setVersion(model.getVersion());
        deploy.getDesignMetas().add(model);
        if (diagram != null) {
            deploy.getDesignMetas().add(diagram);
        }
        return deploy;
    }
}
