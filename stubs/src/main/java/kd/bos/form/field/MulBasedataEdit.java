// Stand-in for the host platform's MulBasedataEdit: the control of a field referencing several rows; a click opens
// its picker (a multi-select list of the referenced entity) after its before-F7 listeners, unless they cancel.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

public class MulBasedataEdit extends BasedataEdit {

    public void click() {
        MulBasedataProp prop = (MulBasedataProp) getModel().getProperty(key);
        DynamicComplexProperty item = (DynamicComplexProperty) prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm(item.getComplexType().getName(), true, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, 0, parameter);
        if (beforeF7(e)) {
            view.showForm(e.getFormShowParameter());
        }
    }
}
