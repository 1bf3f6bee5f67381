/*
 * Conversions between Object, Long, BigDecimal, String and Date that tolerate null, using
 * yyyy-MM-dd HH:mm:ss as the date text form. Null input gives null, and so does blank text for the
 * numeric conversions. Text that cannot be parsed throws.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Any fraction is dropped, e.g. 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        // The text must be a plain integer, so "3.0" throws NumberFormatException.
        return str.isEmpty() ? null : Long.valueOf(str);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String str = value.toString().trim();
        return str.isEmpty() ? null : new BigDecimal(str);
    }

    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is made on each call, since that class is not thread-safe.
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }

    public static Date toDate(String value) throws ParseException {
        return new SimpleDateFormat(DATE_FORMAT).parse(value);
    }

    /**
     * 日期文本（"yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd"）转为日期
     */
    public static Date from(String value) {
        try {
            // Chooses the pattern by length: text longer than 10 characters uses the full
            // date-time pattern, and shorter text uses the date-only one; a null value throws
            // NullPointerException.
            return new SimpleDateFormat(value.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }
}
