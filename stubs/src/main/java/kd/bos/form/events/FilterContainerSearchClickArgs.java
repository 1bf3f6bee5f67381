// Stand-in for the host platform's FilterContainerSearchClickArgs: a search in a list's filter container, with the
// filters it built.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.ListFilterParameter;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;
    private final ListFilterParameter filterParameter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, ListFilterParameter filterParameter) {
        this.searchClickEvent = searchClickEvent;
        this.filterParameter = filterParameter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }
}
