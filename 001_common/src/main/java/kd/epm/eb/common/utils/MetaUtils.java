/*
 * Cuts a text value to the maximum length its field declares in the entity metadata.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

public class MetaUtils {

    /**
     * 按元数据中文本字段的最大长度截断
     */
    public static String limitMetaLength(DynamicObjectType dt, String field, String value) {
        IDataEntityProperty prop = dt.getProperty(field);
        // Missing or non-text fields and null values come back unchanged, and a maximum of 0 or
        // less means no limit.
        if (value != null && prop instanceof TextProp) {
            int maxLength = ((TextProp) prop).getMaxLenth();
            if (maxLength > 0 && value.length() > maxLength) {
                // E.g. a maximum of 5 turns "abcdefg" into "abcde".
                return value.substring(0, maxLength);
            }
        }
        return value;
    }
}
