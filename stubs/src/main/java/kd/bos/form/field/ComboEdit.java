// Stand-in for the host platform's ComboEdit: a combo field's control; the choices a plug-in sets are recorded on
// the view.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        record("items", items);
    }
}
