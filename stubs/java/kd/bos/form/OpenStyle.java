/*
 * Stand-in for the platform's kd.bos.form.OpenStyle: how and where a form is opened - its ShowType, its
 * inline size and, for ShowType.InContainer, the key of the parent's container.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
