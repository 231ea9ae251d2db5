/*
 * Stand-in for the platform's kd.bos.form.MessageCallBackType: who gets a confirm's answer - the form's
 * plugins, or a class named by the ConfirmCallBackListener.
 */
package kd.bos.form;

public enum MessageCallBackType {
    Form, Class
}
