/*
 * Stand-in for the platform's kd.bos.datamodel.model.validator.MessageType: the level of a validation message.
 */
package kd.bos.datamodel.model.validator;

public enum MessageType {
    Info,
    Warn,
    Error
}
