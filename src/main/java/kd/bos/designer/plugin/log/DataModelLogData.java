/*
 * Holds one row of a data model operation log: a model's data with its version, app, ISV, operator
 * and time, mapped to table T_DM_PDMMODELVERSION on the sys.meta route. The column mapping sits on
 * the getters, each naming a column alias and a dbType that matches a java.sql.Types code. Objects
 * are built either with the empty constructor and setters or with the full constructor, and no
 * value is checked, so any field may be null.
 */
package kd.bos.designer.plugin.log;

import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * @desc 实体模型操作日志
 */
@DataEntityTypeAttribute(tableName = "T_DM_PDMMODELVERSION", dbRouteKey = "sys.meta")
public class DataModelLogData {
    /**
     * Primary key of the row, stored in column FID.
     */
    private Long id;
    private String modelId;
    private String modelNumber;
    /**
     * Unlike the other strings, which map to VARCHAR, this is mapped as NCLOB so it can hold long
     * text.
     */
    private String data;
    private Long version;
    private String isv;
    private String bizAppId;
    private String submit;
    private String description;
    private Long operator;
    private Date operateTime;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public DataModelLogData() {
    }

    /**
     * Arguments follow field order; several adjacent String parameters share a type, so a swapped
     * argument still compiles.
     */
    public DataModelLogData(Long id, String modelId, String modelNumber, String data, Long version,
            String isv, String bizAppId, String submit, String description, Long operator,
            Date operateTime) {
        this.id = id;
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.data = data;
        this.version = version;
        this.isv = isv;
        this.bizAppId = bizAppId;
        this.submit = submit;
        this.description = description;
        this.operator = operator;
        this.operateTime = operateTime;
    }

    /**
     * dbType -5 is java.sql.Types.BIGINT, used for every Long property here.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = -5)
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FMODELID", dbType = 12)
    public String getModelId() {
        return this.modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    @SimplePropertyAttribute(alias = "FMODELNUMBER", dbType = 12)
    public String getModelNumber() {
        return this.modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * dbType 2011 is java.sql.Types.NCLOB.
     */
    @SimplePropertyAttribute(alias = "FDATA_TAG", dbType = 2011)
    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @SimplePropertyAttribute(alias = "FVERSION", dbType = -5)
    public Long getVersion() {
        return this.version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    @SimplePropertyAttribute(alias = "FISV", dbType = 12)
    public String getIsv() {
        return this.isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute(alias = "FBIZAPPID", dbType = 12)
    public String getBizAppId() {
        return this.bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    @SimplePropertyAttribute(alias = "FSUBMIT", dbType = 12)
    public String getSubmit() {
        return this.submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    @SimplePropertyAttribute(alias = "FDESCRIPTION", dbType = 12)
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SimplePropertyAttribute(alias = "FOPERATOR", dbType = -5)
    public Long getOperator() {
        return this.operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    /**
     * dbType 91 is java.sql.Types.DATE.
     */
    @SimplePropertyAttribute(alias = "FOPERATETIME", dbType = 91)
    public Date getOperateTime() {
        return this.operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }
}
