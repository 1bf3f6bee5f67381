// Stand-in for the host platform's FilterObject: what FilterBuilder built from a filter condition.
package kd.bos.entity.filter;

public class FilterObject {

    private final FilterResult filterResult;

    public FilterObject(FilterResult filterResult) {
        this.filterResult = filterResult;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
