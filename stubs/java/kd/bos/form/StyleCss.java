/*
 * Stand-in for the platform's kd.bos.form.StyleCss: the inline size of an opened form (taken and not used).
 */
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
