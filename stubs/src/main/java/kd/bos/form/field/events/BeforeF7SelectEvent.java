// Stand-in for the host platform's BeforeF7SelectEvent: a reference field's picker about to open, with the field,
// row and the list show parameter a listener may narrow, or cancel.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final int row;
    private final ListShowParameter formShowParameter;
    private FormShowParameter replacement;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    /** The picker's show parameter, or the one a listener put in its place. */
    public FormShowParameter getFormShowParameter() {
        return replacement != null ? replacement : formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.replacement = formShowParameter;
    }

    public List<QFilter> getQFilters() {
        return formShowParameter.getListFilterParameter().getQFilters();
    }

    public void setOrderBy(String orderBy) {
        formShowParameter.getListFilterParameter().setOrderBy(orderBy);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
