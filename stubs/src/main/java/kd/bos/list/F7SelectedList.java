// Stand-in for the host platform's F7SelectedList: the list of what a picker has selected so far; the items a plug-in
// shows are recorded on the view, and the user's removing one item (or all) reaches its remove listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Shows these items in place of the earlier ones. */
    public void addItems(List<ValueTextItem> items) {
        record("items", new ArrayList<>(items));
    }

    /** The user removes the item of this value; a null value removes them all. */
    public void fireRemove(Object value) {
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }
}
