/*
 * Stand-in for the platform's kd.bos.form.ConfirmCallBackListener: the callback id of a confirm box and,
 * with MessageCallBackType.Class, the IConfirmCallBack class that gets the answer.
 */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private String className;
    private MessageCallBackType type = MessageCallBackType.Form;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, String className, MessageCallBackType type) {
        this.callBackId = callBackId;
        this.className = className;
        this.type = type;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }

    public MessageCallBackType getType() {
        return type;
    }
}
