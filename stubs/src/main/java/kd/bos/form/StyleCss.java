// Stand-in for the platform's inline style of a form: no page is rendered, so nothing is kept.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
