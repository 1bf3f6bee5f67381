/*
 * Rectangular area given by its top-left cell and its size; the row and column start are fixed,
 * while the counts can be changed.
 */
package kd.epm.eb.spread.command.rangedefined;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

/**
 * 表格中的一块区域：起始行 r、起始列 c（从 0 开始）、行数 rc、列数 cc
 */
public class CellArea {

    private final int r;
    private final int c;
    private int rc;
    private int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * "B2:D5" 形式的区域
     */
    public CellArea(String range) {
        // The text must hold two ends joined by a colon, and both ends are inclusive.
        String[] ends = range.split(":");
        Point start = ExcelUtils.pos2Point(ends[0]);
        Point end = ExcelUtils.pos2Point(ends[1]);
        this.r = start.y;
        this.c = start.x;
        // The ends are inclusive: a start point at x 1, y 1 and an end point at x 3, y 4 give rc 4
        // and cc 3.
        this.rc = end.y - start.y + 1;
        this.cc = end.x - start.x + 1;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    @Override
    public String toString() {
        return "{r=" + r + ", c=" + c + ", rc=" + rc + ", cc=" + cc + "}";
    }
}
