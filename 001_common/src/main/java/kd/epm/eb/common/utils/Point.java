/*
 * Mutable cell position; toString gives the column, then the row, so x 2 and y 5 print "2:5".
 */
package kd.epm.eb.common.utils;

/**
 * 表格中的位置：x 为列，y 为行，均从 0 开始
 */
public class Point {

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
