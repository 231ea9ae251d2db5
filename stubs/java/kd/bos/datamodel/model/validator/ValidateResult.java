/*
 * Stand-in for the platform's kd.bos.datamodel.model.validator.ValidateResult: the messages found on one validated
 * object, in the order they were found.
 */
package kd.bos.datamodel.model.validator;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult implements IValidateResult {
    private final List<ValidateResultItem> resultItems = new ArrayList<>();

    public List<ValidateResultItem> getResultItems() {
        return resultItems;
    }

    public void addItem(MessageType messageType, String message) {
        resultItems.add(new ValidateResultItem(messageType, message));
    }
}
