/*
 * Returns the id of the user bound to the current request context.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
