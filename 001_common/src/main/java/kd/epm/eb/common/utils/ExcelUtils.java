/*
 * Converts between Excel cell names and zero-based x, y points.
 */
package kd.epm.eb.common.utils;

/**
 * Excel 单元格名（"B3"）与位置的转换
 */
public class ExcelUtils {

    /**
     * "B3" -> (x 1, y 2)
     */
    public static Point pos2Point(String pos) {
        int i = 0;
        int col = 0;
        while (i < pos.length() && Character.isLetter(pos.charAt(i))) {
            // Letters count in base 26 with A as 1, e.g. "AB" gives 1*26+2 = 28, so x is 27.
            col = col * 26 + (Character.toUpperCase(pos.charAt(i)) - 'A' + 1);
            i++;
        }
        return new Point(col - 1, Integer.parseInt(pos.substring(i)) - 1);
    }

    /**
     * (x 1, y 2) -> "B3"
     */
    public static String point2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        // The reverse: x 27 gives c 28, which yields B and then A, so "AB".
        for (int c = x + 1; c > 0; c = (c - 1) / 26) {
            col.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return col.toString() + (y + 1);
    }
}
