// Stand-in for the host platform's Label: a text control; the text a plug-in sets is recorded on the view.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }
}
