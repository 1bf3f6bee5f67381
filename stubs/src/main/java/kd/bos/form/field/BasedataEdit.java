// Stand-in for the host platform's BasedataEdit: a reference field's control with its own picker filters; opening
// its picker (F7) asks its before-F7 listeners first, then records the ids of the rows the picker offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The property of the referenced row the field shows. */
    public void setDisplayProp(String displayProp) {
        record("displayProp", displayProp);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
        record("qfilters", qFilters);
    }

    public void setQFilter(QFilter qFilter) {
        setQFilters(new ArrayList<>(List.of(qFilter)));
    }

    /** The user opens the picker of the field (of entry row "row"): the rows both its filters and the picker's select. */
    public void fireF7(int row) {
        DynamicComplexProperty prop = (DynamicComplexProperty) getModel().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(prop.getComplexType().getName());
        if (!beforeF7(new BeforeF7SelectEvent(this, prop, row, parameter))) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (qFilters != null) {
            filters.addAll(qFilters);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : DataStore.find(parameter.getBillFormId(), filters.toArray(new QFilter[0]), "id")) {
            ids.add(r.getPkValue());
        }
        record("f7", ids);
    }

    /** Asks the before-F7 listeners whether the picker opens; a cancel is recorded. */
    protected boolean beforeF7(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            record("f7", "cancelled");
            return false;
        }
        return true;
    }
}
