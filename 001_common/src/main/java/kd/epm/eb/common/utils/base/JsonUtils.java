/*
 * Jackson helpers that delegate writing to JSONUtils.toString and reading to the mapper from
 * JSONUtils.getMapper. A parse failure surfaces as a KDBizException that carries only the Jackson
 * message.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.JSONUtils;

/**
 * Jackson序列化工具，与JSONUtils共用同一个ObjectMapper
 */
public class JsonUtils {

    public static String getJsonString(Object obj) {
        return JSONUtils.toString(obj);
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        try {
            return JSONUtils.getMapper().readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The TypeReference form keeps generic element types, such as a list of a given class, which
     * the Class form cannot express.
     */
    public static <T> T readValue(String json, TypeReference<T> typeReference) {
        try {
            return JSONUtils.getMapper().readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
