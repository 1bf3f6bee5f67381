// Stand-in for the host platform's AbstractGrid: a grid of rows with a selection; hyperlink clicks and cell double
// clicks reach its listeners, and the rows a plug-in selects are recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Container {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final GridState entryState = new GridState();

    /** The grid's state: its focus row (-1 for none), the row the user last selected. */
    public static class GridState {

        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }

    public GridState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        clearSelection();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /**
     * This stub ignores clearOthers and always drops the other selected rows, whereas the platform
     * keeps them when clearOthers is false.
     */
    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        entryState.setFocusRow(focusRow);
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        entryState.setFocusRow(rows.length == 0 ? -1 : rows[rows.length - 1]);
        record("selected", Arrays.toString(selectRows));
    }

    public void clearSelection() {
        selectRows(new int[0]);
    }

    /** The user double-clicks a cell of the row: the cell-click listeners hear it. */
    public void fireCellDoubleClick(int row) {
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(new CellClickEvent(this, row, null));
        }
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
