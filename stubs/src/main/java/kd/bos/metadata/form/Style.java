// Stand-in for the host platform's Style: border and padding of a control built at run time.
package kd.bos.metadata.form;

public class Style {

    private Border border;
    private Padding padding;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
