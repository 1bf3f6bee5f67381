// Stand-in for the host platform's SelectRowsEventListener: told when the selected rows of a grid change.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    void selectRowsChange(SelectRowsEvent evt);
}
