/*
 * Stand-in for the platform's kd.bos.form.OpenStyle: how a form is opened - its ShowType (the inline size
 * and target container are taken and not used).
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public void setTargetKey(String targetKey) {
    }
}
