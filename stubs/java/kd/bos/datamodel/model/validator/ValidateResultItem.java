/*
 * Stand-in for the platform's kd.bos.datamodel.model.validator.ValidateResultItem: one validation message and its level.
 */
package kd.bos.datamodel.model.validator;

public class ValidateResultItem {
    private final MessageType messageType;
    private final String message;

    public ValidateResultItem(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return messageType + ": " + message;
    }
}
