/*
 * Stand-in for the platform's common base of the data-model metadata (the model and its diagram metadata):
 * the header both carry - Id, Number, Name, Isv, BizAppId, Product, creator/modifier and dates, Description,
 * MasterId, DevType, ModelType, Industry, Version.
 */
package kd.bos.datamodel.metadata;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public abstract class DataModelMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String isv;
    private String bizappId;
    private String product;
    private long creator;
    private Date createdDate;
    private long modifierId;
    private Date modifyDate;
    private LocaleString description;
    private String masterId;
    private String devType;
    private String modelType;
    private long industry;
    private long version;

    @SimplePropertyAttribute(name = "Id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "Number")
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute(name = "Isv")
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute(name = "BizAppId")
    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    @SimplePropertyAttribute(name = "Product")
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @SimplePropertyAttribute(name = "Creator")
    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    @SimplePropertyAttribute(name = "CreatedDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @SimplePropertyAttribute(name = "ModifierId")
    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    @SimplePropertyAttribute(name = "ModifyDate")
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    @SimplePropertyAttribute(name = "Description")
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @SimplePropertyAttribute(name = "MasterId")
    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** "0" (or blank) a model of its own, "2" an extension of MasterId. */
    @SimplePropertyAttribute(name = "DevType")
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    @SimplePropertyAttribute(name = "ModelType")
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @SimplePropertyAttribute(name = "Industry")
    public long getIndustry() {
        return industry;
    }

    public void setIndustry(long industry) {
        this.industry = industry;
    }

    @SimplePropertyAttribute(name = "Version")
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /** Copies this header onto another metadata (the diagram metadata of a model). */
    public void copyHeaderTo(DataModelMetadata other) {
        other.setId(id);
        other.setNumber(number);
        other.setName(name);
        other.setIsv(isv);
        other.setBizappId(bizappId);
        other.setProduct(product);
        other.setCreator(creator);
        other.setCreatedDate(createdDate);
        other.setModifierId(modifierId);
        other.setModifyDate(modifyDate);
        other.setDescription(description);
        other.setMasterId(masterId);
        other.setDevType(devType);
        other.setModelType(modelType);
        other.setIndustry(industry);
        other.setVersion(version);
    }
}
