// Stand-in for the host platform's ListRowClickListener: told when the user clicks a row of a bill list.
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
