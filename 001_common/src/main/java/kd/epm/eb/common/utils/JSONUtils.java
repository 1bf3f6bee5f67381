/*
 * Holds one shared Jackson ObjectMapper that ignores unknown properties when reading. toString
 * wraps write errors in KDBizException, while parse lets JsonProcessingException reach the caller.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

public class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Callers get the shared instance, so configuring it changes reading and writing for every
     * user of this class.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static String toString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static Object parse(String json, JavaType javaType) throws JsonProcessingException {
        return mapper.readValue(json, javaType);
    }
}
