/*
 * Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: deploys a DeployMetadata (or its XML) - its
 * design rows become the stored, submitted model - and reads numbers by id.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    /** Parses a deploy XML and deploys it. */
    public static void deployMetadata(String deployXml, String isv, String bizAppId) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        deployMetadata((DeployMetadata) serializer.deserializeFromString(deployXml, null), isv, bizAppId);
    }

    /**
     * Stores the design rows of the deploy metadata as the submitted model (replacing rows with the same id);
     * a non-blank isv or bizAppId replaces the rows' own.
     */
    public static void deployMetadata(DeployMetadata deploy, String isv, String bizAppId) {
        List<DataModelDesignMeta> rows = new ArrayList<>();
        for (AbstractDesignMeta meta : deploy.getDesignMetas()) {
            DataModelDesignMeta row = (DataModelDesignMeta) meta;
            row.setDelta(false);
            if (isv != null && !isv.trim().isEmpty()) {
                row.setIsv(isv);
            }
            if (bizAppId != null && !bizAppId.trim().isEmpty()) {
                row.setBizappId(bizAppId);
            }
            rows.add(row);
        }
        PDMDesignMetaVisitFactory.getPDMDesignMetaWriter().save(rows);
    }

    /** The number of the stored model with this id, or null. */
    public static String getNumberById(String id) {
        return DB.query(DBRoute.meta, "SELECT FNUMBER FROM " + PDMEntityDesignMeta.TABLE + " WHERE FID = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The number of the business app with this id, or null. */
    public static String getAppNumberByAppId(String appId) {
        return DB.query(DBRoute.meta, "SELECT FNUMBER FROM bos_devportal_bizapp WHERE FID = ?",
                new Object[] {appId}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
