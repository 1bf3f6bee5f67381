/*
 * toBool accepts a Boolean, "true" in any case or "1"; it returns the default for null or blank
 * input and false for any other text, such as "yes". toLong delegates to ConvertUtils.
 */
package kd.epm.eb.common.utils.convert;

import kd.epm.eb.common.utils.ConvertUtils;

public class Convert {

    public static boolean toBool(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }

    public static Long toLong(Object value) {
        return ConvertUtils.toLong(value);
    }
}
