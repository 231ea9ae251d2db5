/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.exception.DataModelValidatorInfo: one finding of the
 * model check - model number, element type, key and name, the message (result) and level (1 warn, 2 error);
 * its JSON has exactly these camelCase keys.
 */
package kd.bos.datamodel.metadata.exception;

public class DataModelValidatorInfo {
    private String dataModelNumber;
    private String validatorType;
    private String validatorNumber;
    private String validatorName;
    private String result;
    private int level;

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }

    public String getValidatorType() {
        return validatorType;
    }

    public void setValidatorType(String validatorType) {
        this.validatorType = validatorType;
    }

    public String getValidatorNumber() {
        return validatorNumber;
    }

    public void setValidatorNumber(String validatorNumber) {
        this.validatorNumber = validatorNumber;
    }

    public String getValidatorName() {
        return validatorName;
    }

    public void setValidatorName(String validatorName) {
        this.validatorName = validatorName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
