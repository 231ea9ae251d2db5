/*
 * Stand-in for the platform's kd.bos.form.control.CodeEdit: a code editor showing a text.
 */
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder out) {
        if (text != null) {
            out.append("code ").append(key).append(":\n").append(text).append('\n');
        }
    }
}
