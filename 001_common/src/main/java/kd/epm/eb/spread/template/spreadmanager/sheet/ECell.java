/*
 * A cell inside an ESheet. Its value is fixed, only classes in the same package such as ESheet can
 * move its row and column, and free-form extra data is kept per key.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.HashMap;
import java.util.Map;

/**
 * 区域数据表中的一个单元格：行、列（从 0 开始）、值，是否浮动单元格及附加信息
 */
public class ECell {

    private int row;
    private int col;
    private final Object value;
    private boolean floatCell;
    /**
     * A HashMap, so storing null under a key reads back the same as never setting it.
     */
    private final Map<String, Object> userObjects = new HashMap<>(4);

    public ECell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObjects.put(key, value);
    }
}
