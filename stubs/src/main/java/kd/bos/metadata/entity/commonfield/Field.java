// Stand-in for the host platform's Field: the metadata of a field built at run time (id, key, name, column name,
// required); it gives the control that edits it.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class Field {

    private String id;
    private String key;
    private LocaleString name;
    private String fieldName;
    private boolean mustInput;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The control that edits the field at run time. */
    public Control createEdit() {
        return new FieldEdit();
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
