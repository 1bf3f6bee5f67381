/*
 * Id helpers where null and 0 both mean no id. isEmptyLong and isNotEmptyLong repeat isNull and
 * isNotNull under other names.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    public static Long toLong(Object value) {
        if (value == null) {
            // Unlike ConvertUtils.toLong, null and blank give 0L rather than null.
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        return str.isEmpty() ? 0L : Long.valueOf(str);
    }

    public static List<Long> toLongs(Collection<?> values) {
        // Null elements become 0L, and a null collection throws NullPointerException.
        List<Long> ids = new ArrayList<>(values.size());
        for (Object value : values) {
            ids.add(toLong(value));
        }
        return ids;
    }
}
