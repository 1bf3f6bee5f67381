// Stand-in for the host platform's TraceIdUtil: writes a numeric trace id as hex text.
package kd.bos.trace.util;

public class TraceIdUtil {

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
