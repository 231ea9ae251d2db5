/*
 * Stand-in for the platform's kd.bos.form.control.Button: a button; its clicks go to its click listeners.
 */
package kd.bos.form.control;

public class Button extends Control {
}
