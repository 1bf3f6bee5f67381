// Stand-in for the host platform's SearchClickEvent: a filter-container search, with the main org ids chosen in it.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SearchClickEvent extends EventObject {

    private final List<Object> selectMainOrgIds;

    public SearchClickEvent(Object source, List<Object> selectMainOrgIds) {
        super(source);
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public List<Object> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
