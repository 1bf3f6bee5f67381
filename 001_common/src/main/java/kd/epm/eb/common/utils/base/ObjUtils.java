/*
 * Null-tolerant conversions: getLong takes numbers directly, parses other values from their
 * trimmed text, and gives null for blank text.
 */
package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

/**
 * 对象转换工具，空值转换为null
 */
public class ObjUtils {

    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static Long getLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = getString(obj);
        // Non-numeric text such as "12a" makes Long.valueOf throw NumberFormatException.
        return StringUtils.isBlank(str) ? null : Long.valueOf(str.trim());
    }

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }
}
