// Stand-in for the host platform's BillList: the grid of a list form, holding the rows of the listed entity that
// the list's filters select (and its own filter); the selected rows come back as ListSelectedRows (id, name, number,
// and the entry row's id when a row was selected by one of its entry rows), the row the user last acted on as the
// focus row. Rows not yet loaded are loaded when all rows are asked for, selected rows stay selected when the list
// loads again, and a row click reaches the row-click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {

    private List<DynamicObject> rows = new ArrayList<>();
    private QFilter filter;
    private int focusRow = -1;
    private final Map<Integer, Object> entryKeys = new HashMap<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private boolean loaded;

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** New rows (the list loaded again): the rows selected before stay selected when they are still listed. */
    public void setRows(List<DynamicObject> rows) {
        List<Object> selectedIds = new ArrayList<>();
        for (int row : getSelectRows()) {
            selectedIds.add(this.rows.get(row).getPkValue());
        }
        this.rows = rows;
        loaded = true;
        if (!selectedIds.isEmpty()) {
            selectRows(IntStream.range(0, rows.size())
                    .filter(i -> selectedIds.stream().anyMatch(id -> DataStore.compare(rows.get(i).getPkValue(), id) == 0)).toArray());
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : getSelectRows()) {
            ListSelectedRow selectedRow = toSelectedRow(rows.get(row));
            selectedRow.setEntryPrimaryKeyValue(entryKeys.get(row));
            selected.add(selectedRow);
        }
        return selected;
    }

    /** The user selects rows by id: a row's own id, or the id of one of its entry rows (then with that entry row). */
    public void selectIds(List<?> ids) {
        Map<Integer, Object> entries = new HashMap<>();
        int[] selected = new int[ids.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = indexOf(ids.get(i), entries);
        }
        selectRows(selected);
        entryKeys.putAll(entries);
    }

    private int indexOf(Object id, Map<Integer, Object> entries) {
        for (int i = 0; i < rows.size(); i++) {
            if (DataStore.compare(rows.get(i).getPkValue(), id) == 0) {
                return i;
            }
            for (IDataEntityProperty p : rows.get(i).getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) rows.get(i).get(p.getName())) {
                        if (DataStore.compare(entryRow.getPkValue(), id) == 0) {
                            entries.put(i, entryRow.getPkValue());
                            return i;
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("no row " + id + " in the list");
    }

    @Override
    public void selectRows(int[] rows) {
        entryKeys.clear();
        super.selectRows(rows);
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        if (!loaded) {
            refresh();
        }
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        rows.forEach(r -> all.add(toSelectedRow(r)));
        return all;
    }

    private static ListSelectedRow toSelectedRow(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        if (row.containsProperty("number")) {
            selected.setNumber(row.getString("number"));
        }
        return selected;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** A filter of the list's own, applied with the others on every load. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setClearSelection(boolean clearSelection) {
        if (clearSelection) {
            clearSelection();
        }
    }

    /** The row the user last acted on (a hyperlink clicked in it). */
    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 || focusRow >= rows.size() ? null : rows.get(focusRow).getPkValue();
    }

    /** Listeners asked for filters when the list loads (the view's list plug-ins are asked anyway). */
    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks the row: the row-click listeners hear it with the row. */
    public void entryRowClick(int row) {
        ListRowClickEvent e = new ListRowClickEvent(this, row, toSelectedRow(rows.get(row)));
        new ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(e));
    }

    /** Loads the rows again through the list's filters. */
    public void refresh() {
        ((ListView) view).refresh();
    }
}
