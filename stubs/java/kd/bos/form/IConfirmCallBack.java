/*
 * Stand-in for the platform's kd.bos.form.IConfirmCallBack: a class named by a ConfirmCallBackListener
 * (MessageCallBackType.Class); the host makes one and hands it the answer, with the view as event source.
 */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
