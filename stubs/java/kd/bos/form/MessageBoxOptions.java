/*
 * Stand-in for the platform's kd.bos.form.MessageBoxOptions: the buttons of a confirm box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
