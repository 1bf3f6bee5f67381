/*
 * Keeps an area's cells in a list. Sizes come from the largest indices, and deletions renumber the
 * cells in place.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 区域的数据表：单元格（行列相对区域左上角）；删除行、列时后面的单元格前移
 */
public class ESheet {

    private final List<ECell> cells = new ArrayList<>(16);

    public void add(ECell cell) {
        cells.add(cell);
    }

    public void iteratorECells(Consumer<ECell> consumer) {
        new ArrayList<>(cells).forEach(consumer);
    }

    public int getMaxRowCount() {
        // One past the largest row index, or 0 when empty; cells at rows 0 and 4 give 5 even
        // though rows 1 to 3 hold nothing.
        return cells.stream().mapToInt(c -> c.getRow() + 1).max().orElse(0);
    }

    public int getMaxColumnCount() {
        return cells.stream().mapToInt(c -> c.getCol() + 1).max().orElse(0);
    }

    public void delRow(int row) {
        cells.removeIf(c -> c.getRow() == row);
        // delRow(2) removes row 2 first, then row 3 becomes 2 and row 4 becomes 3.
        cells.stream().filter(c -> c.getRow() > row).forEach(c -> c.setRow(c.getRow() - 1));
    }

    public void delColumn(int col) {
        cells.removeIf(c -> c.getCol() == col);
        cells.stream().filter(c -> c.getCol() > col).forEach(c -> c.setCol(c.getCol() - 1));
    }
}
