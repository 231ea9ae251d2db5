/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.dao.PDMEntityMetaBuilder: reads a deploy XML
 * ("<number>.kpdm" content) back into the model it holds, with its diagram.
 */
package kd.bos.datamodel.metadata.dao;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.datamodel.metadata.pdm.PDMDiagramMetadata;
import kd.bos.datamodel.metadata.pdm.PDMDiagramDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;

public class PDMEntityMetaBuilder {
    private PDMEntityMetaBuilder() {
    }

    /** The model of a deploy XML; null for a blank text or one without a model row. */
    public static PDMEntityMetadata buildPDMEntityMetadata(String deployXml) {
        if (deployXml == null || deployXml.trim().isEmpty()) {
            return null;
        }
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        DeployMetadata deploy = (DeployMetadata) serializer.deserializeFromString(deployXml, null);
        PDMEntityMetadata model = null;
        PDMDiagramMetadata diagram = null;
        for (AbstractDesignMeta meta : deploy.getDesignMetas()) {
            if (meta instanceof PDMEntityDesignMeta) {
                PDMEntityDesignMeta row = (PDMEntityDesignMeta) meta;
                model = (PDMEntityMetadata) serializer.deserializeFromString(row.getDataXml(), null);
                model.setId(row.getId());
                model.setNumber(row.getNumber());
                model.setIsv(row.getIsv());
                model.setBizappId(row.getBizappId());
                model.setVersion(row.getVersion());
            } else if (meta instanceof PDMDiagramDesignMeta) {
                diagram = (PDMDiagramMetadata) serializer.deserializeFromString(((PDMDiagramDesignMeta) meta).getDataXml(), null);
            }
        }
        if (model != null) {
            model.setPdmDiagramMetadata(diagram);
        }
        return model;
    }
}
