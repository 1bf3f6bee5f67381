// Stand-in for the host platform's FieldAp: the metadata of a field's control built at run time (its field, lock
// states, colour, display format); createControl adds the field key and the lock.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;
    private String lock;
    private String backColor;
    private boolean fireUpdEvt = true;
    private String displayFormatString;
    private String foreColor;
    private LocaleString width;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** The control that edits the field. */
    @Override
    public Control buildRuntimeControl() {
        Control control = field == null ? new Control() : field.createEdit();
        control.setKey(getKey());
        return control;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.getKey());
        }
        if (lock != null) {
            control.put("lock", lock);
        }
        return control;
    }
}
