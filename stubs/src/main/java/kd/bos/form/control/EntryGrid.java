// Stand-in for the host platform's EntryGrid: the grid showing an entry (same key) of the form's model; selecting
// rows reaches its select-rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private List<DynamicObject> selectedData = new ArrayList<>();

    /** The rows of the entry shown. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    @Override
    public void selectRows(int[] rows) {
        super.selectRows(rows);
        DynamicObjectCollection entry = getModel().getEntryEntity(key);
        selectedData = Arrays.stream(rows).mapToObj(r -> r < entry.size() ? entry.get(r) : null).collect(Collectors.toList());
    }

    /** The selected rows; a row is no longer selected once the entry's rows are made anew (deleted and created again). */
    @Override
    public int[] getSelectRows() {
        DynamicObjectCollection entry = getModel().getEntryEntity(key);
        int[] rows = super.getSelectRows();
        return IntStream.range(0, rows.length).filter(i -> rows[i] < entry.size() && entry.get(rows[i]) == selectedData.get(i))
                .map(i -> rows[i]).toArray();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** The grid's state; its focus row is -1 once the entry has no row there (rows deleted). */
    @Override
    public GridState getEntryState() {
        GridState state = super.getEntryState();
        if (state.getFocusRow() >= getModel().getEntryRowCount(key)) {
            state.setFocusRow(-1);
        }
        return state;
    }

    /** A row click raised by the plug-in: the row-click listeners hear it. */
    public void entryRowClick(int row) {
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The user selects rows: the selection changes, then select-rows and row-click (last row) listeners run. */
    public void fireSelect(int[] rows) {
        List<Integer> old = Arrays.stream(getSelectRows()).boxed().collect(Collectors.toList());
        selectRows(rows);
        List<Integer> now = Arrays.stream(rows).boxed().collect(Collectors.toList());
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, now, old));
        }
        if (rows.length > 0) {
            entryRowClick(rows[rows.length - 1]);
        }
    }
}
