// Stand-in for the host platform's kd.bos.util.StringUtils: null-safe emptiness tests.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}
