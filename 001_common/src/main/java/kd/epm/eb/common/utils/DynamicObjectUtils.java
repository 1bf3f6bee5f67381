/*
 * Saves an array of dynamic objects through SaveServiceHelper and skips the call when the array is
 * null or empty.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DynamicObjectUtils {

    public static void save(DynamicObject[] objects) {
        if (objects != null && objects.length > 0) {
            SaveServiceHelper.save(objects);
        }
    }
}
