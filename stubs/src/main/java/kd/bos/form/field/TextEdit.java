// Stand-in for the host platform's TextEdit: a text field's control; its caption and visibility as set by a plug-in
// are recorded on the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {

    public void setCaption(LocaleString caption) {
        record("caption", caption.getLocaleValue());
    }

    /** Shows or hides the field; rowKey (unused here) names entry rows, null meaning all. */
    public void setVisible(String rowKey, boolean visible) {
        record("visible", visible);
    }
}
