// Stand-in for the host platform's F7SelectedListRemoveListener: told when the user removes items of a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent evt);
}
