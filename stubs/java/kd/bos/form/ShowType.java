/*
 * Stand-in for the platform's kd.bos.form.ShowType: how a form is opened (a modal dialog, a new window,
 * inside a container of its parent, ...).
 */
package kd.bos.form;

public enum ShowType {
    Modal, NewWindow, MainNewTabPage, InContainer
}
