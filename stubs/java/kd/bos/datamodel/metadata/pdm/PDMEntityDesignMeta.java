/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta: the design row of a physical
 * data model in T_META_PDMENTITYDESIGN (DataXml = the model's XML without its diagram); the model list reads it
 * through the ORM, DataModelUtils with raw SQL.
 */
package kd.bos.datamodel.metadata.pdm;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.datamodel.metadata.DataModelDesignMeta;

@DataEntityTypeAttribute(name = "PDMEntityDesignMeta", tableName = PDMEntityDesignMeta.TABLE, dbRouteKey = "sys.meta")
public class PDMEntityDesignMeta extends DataModelDesignMeta {
    public static final String TABLE = "T_META_PDMENTITYDESIGN";

    private String productVer;
    private long industry;

    @SimplePropertyAttribute(name = "ProductVer", alias = "FPRODUCTVER")
    public String getProductVer() {
        return productVer;
    }

    public void setProductVer(String productVer) {
        this.productVer = productVer;
    }

    @SimplePropertyAttribute(name = "Industry", alias = "FINDUSTRY", dbType = -5)
    public long getIndustry() {
        return industry;
    }

    public void setIndustry(long industry) {
        this.industry = industry;
    }
}
