/*
 * Stand-in for the platform's diagram design row of a physical data model, in T_META_PDMDIAGRAMDESIGN
 * (FID = the model's id, DataXml = the XML of its PDMDiagramMetadata).
 */
package kd.bos.datamodel.metadata.pdm;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.datamodel.metadata.DataModelDesignMeta;

@DataEntityTypeAttribute(name = "PDMDiagramDesignMeta", tableName = PDMDiagramDesignMeta.TABLE, dbRouteKey = "sys.meta")
public class PDMDiagramDesignMeta extends DataModelDesignMeta {
    public static final String TABLE = "T_META_PDMDIAGRAMDESIGN";
}
