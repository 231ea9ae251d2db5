/*
 * Stand-in for the platform's kd.bos.form.control.IFrame: an embedded page showing a url.
 */
package kd.bos.form.control;

public class IFrame extends Control {
    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public void render(StringBuilder out) {
        if (src != null) {
            out.append("iframe ").append(key).append(": ").append(src).append('\n');
        }
    }
}
