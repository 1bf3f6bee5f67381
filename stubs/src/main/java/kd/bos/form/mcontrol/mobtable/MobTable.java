// Stand-in for the host platform's MobTable: a mobile table that fetches its own rows when drawn (after the form is
// bound, and on updateView): its columns pass the before-create listeners, then the data handler a listener supplies
// gives the rows; each row sits at its row index, so a row whose index is outside the rows is not shown. The columns
// and rows shown are recorded on the view.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {

    private final List<IBeforeCreateMobTableColumnsListener> columnListeners = new ArrayList<>();
    private final List<MobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        columnListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        handlerListeners.add(listener);
    }

    @Override
    public void bindData() {
        List<MobTableColumn> columns = new ArrayList<>();
        BeforeCreateMobTableColumnsEvent event = new BeforeCreateMobTableColumnsEvent(this, columns);
        columnListeners.forEach(l -> l.beforeCreateMobTableColumns(event));
        MobTablePackageDataHandlerEvent handlerEvent = new MobTablePackageDataHandlerEvent();
        handlerListeners.forEach(l -> l.setMobTablePackageDataHandler(handlerEvent));
        MobTablePackageDataHandler handler = handlerEvent.getMobTablePackageDataHandler() == null
                ? new MobTablePackageDataHandler() : handlerEvent.getMobTablePackageDataHandler();
        List<MobTableRowData> rows = handler.handleData(new MobTablePackageDataHandlerArgs(columns)).getMobTableRowDataList();
        Object[] shown = new Object[rows.size()];
        rows.stream().filter(r -> r.getRowIndex() >= 0 && r.getRowIndex() < shown.length).forEach(r -> shown[r.getRowIndex()] = r);
        record("columns", columns.stream().map(c -> String.valueOf(c.getCaption())).toList());
        record("rows", Arrays.asList(shown));
    }
}
