// Stand-in for the host platform's F7SelectedListRemoveEvent: the selected list (source) and the value of the item
// removed, null when all are removed.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
