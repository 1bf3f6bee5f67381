/*
 * A map emptiness check that also accepts null: null and empty both count as empty.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
