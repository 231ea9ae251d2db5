/*
 * Stand-in for the platform's kd.bos.form.control.Toolbar: a toolbar; its item clicks go to its item-click
 * listeners (the items and their operations are named in forms.json).
 */
package kd.bos.form.control;

public class Toolbar extends Control {
}
