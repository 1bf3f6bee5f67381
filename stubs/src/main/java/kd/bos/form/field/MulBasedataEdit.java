// Stand-in for the host platform's MulBasedataEdit: the control of a field referencing several rows; a click opens
// its picker (a multi-select list of the referenced entity) after its before-F7 listeners, unless they cancel.
package kd.bos.form.field;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class MulBasedataEdit extends BasedataEdit {

    public void click() {
        MulBasedataProp prop = (MulBasedataProp) getModel().getProperty(key);
        DynamicComplexProperty item = (DynamicComplexProperty) prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm(item.getComplexType().getName(), true, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, 0, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            record("f7", "cancelled");
            return;
        }
        view.showForm(e.getFormShowParameter());
    }
}
