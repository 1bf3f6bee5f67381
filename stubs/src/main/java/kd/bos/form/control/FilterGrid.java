// Stand-in for the host platform's FilterGrid: a filter-grid control whose state holds the condition rows the user set.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid {

    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
