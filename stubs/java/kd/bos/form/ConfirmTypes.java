/*
 * Stand-in for the platform's kd.bos.form.ConfirmTypes: the look of a confirm box (no plugin names one).
 */
package kd.bos.form;

public enum ConfirmTypes {
}
