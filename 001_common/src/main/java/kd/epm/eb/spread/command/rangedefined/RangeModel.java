/*
 * Holds an area as inclusive start and end points, with X taken from Point.x and Y from Point.y;
 * toString turns the points back into start:end text through ExcelUtils.
 */
package kd.epm.eb.spread.command.rangedefined;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

/**
 * 区域的起止位置（从 0 开始，含两端），文本为 "B2:D5"
 */
public class RangeModel {

    private int X_start;
    private int X_end;
    private int Y_start;
    private int Y_end;

    public RangeModel(String range) {
        // The range text needs both ends; a single cell written without a colon has no ends[1].
        String[] ends = range.split(":");
        Point start = ExcelUtils.pos2Point(ends[0]);
        Point end = ExcelUtils.pos2Point(ends[1]);
        X_start = start.x;
        Y_start = start.y;
        X_end = end.x;
        Y_end = end.y;
    }

    public int getX_start() {
        return X_start;
    }

    public void setX_start(int x_start) {
        X_start = x_start;
    }

    public int getX_end() {
        return X_end;
    }

    public void setX_end(int x_end) {
        X_end = x_end;
    }

    public int getY_start() {
        return Y_start;
    }

    public void setY_start(int y_start) {
        Y_start = y_start;
    }

    public int getY_end() {
        return Y_end;
    }

    public void setY_end(int y_end) {
        Y_end = y_end;
    }

    @Override
    public String toString() {
        // The setters can change the points, so the rebuilt text can differ from the text that was
        // parsed.
        return ExcelUtils.point2Pos(X_start, Y_start) + ":" + ExcelUtils.point2Pos(X_end, Y_end);
    }
}
