/*
 * True for null or zero-length text; whitespace-only text counts as not empty.
 */
package kd.epm.eb.ebSpread.common.util;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }
}
