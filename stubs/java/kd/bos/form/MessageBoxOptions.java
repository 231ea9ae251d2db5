/*
 * Stand-in for the platform's kd.bos.form.MessageBoxOptions: the buttons of a confirm box (the plugins only
 * ask for Yes and No).
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
