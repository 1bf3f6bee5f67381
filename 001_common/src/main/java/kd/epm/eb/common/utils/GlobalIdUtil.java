/*
 * Takes ids from DB.genGlobalLongId, one call per id. A negative count makes genGlobalLongIds
 * throw NegativeArraySizeException.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * 全局唯一 id
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }
}
