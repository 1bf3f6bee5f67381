// Stand-in for the host platform's TreeEntryGrid: an entry grid whose rows form a tree; how a plug-in collapses and
// expands its rows is recorded on the view.
package kd.bos.form.control;

import java.util.Arrays;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }

    public void expandOne(int row) {
        expandOne(new int[] {row});
    }

    public void expandOne(int[] rows) {
        record("expanded", Arrays.toString(rows));
    }
}
