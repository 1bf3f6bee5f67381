/*
 * Thin wrappers over fastjson parsing and the platform's Base64 object serialization. deepCopy
 * sends a value through toByteSerialized and then deSerializedBytes, so it works only for values
 * that this serialization accepts.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 对象序列化
 */
public class ObjectSerialUtil {

    public static <T> T parseObject(String text, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(text, type, features);
    }

    /**
     * 对象按 Java 序列化为 Base64 文本
     */
    public static String toByteSerialized(Object value) {
        return SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializedBytes(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }

    /**
     * 按 Java 序列化复制出的对象
     */
    public static Object deepCopy(Object value) {
        // The copy comes back typed as Object, so callers cast it to the source's type.
        return deSerializedBytes(toByteSerialized(value));
    }
}
