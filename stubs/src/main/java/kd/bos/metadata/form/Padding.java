// Stand-in for the host platform's Padding: the padding part of a control's style, one CSS length per side.
package kd.bos.metadata.form;

public class Padding {

    private String top;
    private String left;
    private String right;
    private String bottom;

    public void setTop(String top) {
        this.top = top;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
