/*
 * Stand-in for the platform's kd.bos.form.ConfirmTypes: the look of a confirm box (only recorded here).
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
