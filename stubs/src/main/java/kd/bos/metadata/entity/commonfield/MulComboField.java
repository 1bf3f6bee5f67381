// Stand-in for the host platform's MulComboField: the metadata of a multi-choice combo field built at run time.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.control.Control;
import kd.bos.form.field.MulComboEdit;

public class MulComboField extends ComboField {

    @Override
    public Control createEdit() {
        return new MulComboEdit();
    }
}
