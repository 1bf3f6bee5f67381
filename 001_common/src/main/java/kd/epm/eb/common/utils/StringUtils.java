/*
 * Null-tolerant string helpers: the emptiness and equality checks treat null as a value of its
 * own, and the array join writes null items as nothing.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(String[] array, char separator) {
        StringBuilder sb = new StringBuilder();
        // A separator goes before every item after the first, so a null item still keeps its slot:
        // {"a", null, "b"} joined with ',' gives "a,,b".
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
