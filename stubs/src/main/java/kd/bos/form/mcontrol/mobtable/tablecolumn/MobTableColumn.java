// Stand-in for the host platform's MobTableColumn: one column of a mobile table (field key, caption, editor).
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import kd.bos.dataentity.entity.LocaleString;

public class MobTableColumn {

    private String fieldKey;
    private LocaleString caption;
    private Object customEditor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setCustomEditor(Object customEditor) {
        this.customEditor = customEditor;
    }
}
