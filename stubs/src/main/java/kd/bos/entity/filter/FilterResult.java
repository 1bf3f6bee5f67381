// Stand-in for the host platform's FilterResult: a built filter as a QFilter plus its readable text per filter group.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {

    private final QFilter qFilter;
    private final String[] filterGroup;

    public FilterResult(QFilter qFilter, String[] filterGroup) {
        this.qFilter = qFilter;
        this.filterGroup = filterGroup;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] getFilterGroup() {
        return filterGroup;
    }
}
