// Stand-in for the host platform's TextField: the metadata of a text field built at run time (required, length).
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    private boolean enableNull = true;
    private int maxLength;
    private int minLength;

    /** The editor of a table cell holding this field: its type and whether it is required. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", "text");
        editor.put("mustInput", isMustInput());
        return editor;
    }

    @Override
    public Control createEdit() {
        return new TextEdit();
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
