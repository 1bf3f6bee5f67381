// Stand-in for the host platform's ComboField: the metadata of a combo field built at run time, with its choices.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;

public class ComboField extends Field {

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public Control createEdit() {
        return new ComboEdit();
    }
}
