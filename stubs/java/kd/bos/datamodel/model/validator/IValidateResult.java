/*
 * Stand-in for the platform's kd.bos.datamodel.model.validator.IValidateResult: the result of validating one
 * object; callers read the messages through ValidateResult.getResultItems().
 */
package kd.bos.datamodel.model.validator;

public interface IValidateResult {
}
