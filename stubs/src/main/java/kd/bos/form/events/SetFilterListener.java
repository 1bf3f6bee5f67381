// Stand-in for the host platform's SetFilterListener: told when a bill list is about to load its rows.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
