// Stand-in for the host platform's IListPlugin: the events a list form raises on its plug-ins besides the form ones.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public interface IListPlugin extends IFormPlugin, ListRowClickListener {

    @Override
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void setFilter(SetFilterEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
