// Stand-in for the platform's open style of a form: no page is rendered, so nothing is kept.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
