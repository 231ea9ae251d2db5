/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.DataModelDesignMeta: a stored row of a data model (or
 * of its diagram): header columns plus the XML of the metadata (DataXml). A draft row (isDelta) is saved apart
 * from the submitted one.
 */
package kd.bos.datamodel.metadata;

import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.AbstractDesignMeta;

public abstract class DataModelDesignMeta extends AbstractDesignMeta {
    private String name;
    private String isv;
    private String bizappId;
    private String masterId;
    private String type;
    private String product;
    private long creator;
    private Date createdDate;
    private long modifierId;
    private Date modifyDate;
    private long version;
    private String dataXml;
    private String description;
    private boolean delta;

    @SimplePropertyAttribute(name = "Name", alias = "FNAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(name = "Isv", alias = "FISV")
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute(name = "BizAppId", alias = "FBIZAPPID")
    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    @SimplePropertyAttribute(name = "MasterId", alias = "FMASTERID")
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** The model's development type: "0" a model of its own, "2" an extension of MasterId. */
    @SimplePropertyAttribute(name = "Type", alias = "FTYPE")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SimplePropertyAttribute(name = "Product", alias = "FPRODUCT")
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @SimplePropertyAttribute(name = "Creator", alias = "FCREATORID", dbType = -5)
    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    @SimplePropertyAttribute(name = "CreatedDate", alias = "FCREATEDATE", dbType = 93)
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @SimplePropertyAttribute(name = "ModifierId", alias = "FMODIFIERID", dbType = -5)
    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    @SimplePropertyAttribute(name = "ModifyDate", alias = "FMODIFYDATE", dbType = 93)
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    @SimplePropertyAttribute(name = "Version", alias = "FVERSION", dbType = -5)
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @SimplePropertyAttribute(name = "DataXml", alias = "FDATA", dbType = 2005)
    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }

    @SimplePropertyAttribute(name = "Description", alias = "FDESCRIPTION")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** True for a draft (saved, not submitted); not stored as a column. */
    public boolean isDelta() {
        return delta;
    }

    public void setDelta(boolean delta) {
        this.delta = delta;
    }
}
