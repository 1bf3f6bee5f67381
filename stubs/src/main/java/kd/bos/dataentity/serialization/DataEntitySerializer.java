// Stand-in for the host platform's DataEntitySerializer: writes an object as JSON text (bean properties).
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(value);
    }
}
