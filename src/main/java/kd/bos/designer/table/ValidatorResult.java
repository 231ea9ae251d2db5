/*
 * Collects validation messages in insertion order. Success means the list is empty, and getMessage
 * returns the live list itself, not a copy.
 */
package kd.bos.designer.table;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 分录校验结果：没有提示信息即为校验通过
 */
public class ValidatorResult {

    private final List<String> message = new ArrayList<>(10);

    public boolean isSuccess() {
        return message.isEmpty();
    }

    public List<String> getMessage() {
        return message;
    }

    public void addMessage(String msg) {
        message.add(msg);
    }
}
