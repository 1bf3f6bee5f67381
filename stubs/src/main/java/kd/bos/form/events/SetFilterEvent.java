// Stand-in for the host platform's SetFilterEvent: a list about to load; plug-ins see the merged filters (list and
// filter container) and add their own filters and order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> mergeQFilters;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> mergeQFilters) {
        super(source);
        this.mergeQFilters = mergeQFilters;
    }

    public List<QFilter> getMergeQFilters() {
        return mergeQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
