// Stand-in for the host platform's BillList: the grid of a list form, holding the rows of the listed entity that
// the list's filters select (and its own filter); the selected rows come back as ListSelectedRows (id, name, number),
// the row the user last acted on as the focus row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {

    private List<DynamicObject> rows = new ArrayList<>();
    private QFilter filter;
    private int focusRow = -1;

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        if (getSelectRows().length > 0) {
            clearSelection();
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : getSelectRows()) {
            selected.add(toSelectedRow(rows.get(row)));
        }
        return selected;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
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

    /** Loads the rows again through the list's filters. */
    public void refresh() {
        ((ListView) view).refresh();
    }
}
