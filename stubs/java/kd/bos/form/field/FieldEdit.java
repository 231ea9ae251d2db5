/*
 * Stand-in for the platform's kd.bos.form.field.FieldEdit: the edit control of a field (its key is the
 * field's key).
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
