/*
 * Copies the request's trace id onto a Shrek command's properties under the key traceId. When no
 * context is given it uses the current request.
 */
package kd.epm.eb.common.shrek.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;

/**
 * 链路跟踪：把请求的跟踪号带到 Shrek 命令上
 */
public class ShrekIdCodeUtils {

    private static final String TRACE_ID = "traceId";

    /**
     * @param ctx 请求上下文，为空时取当前请求
     */
    public static Map<String, String> getDefaultIdCodes(RequestContext ctx) {
        RequestContext context = ctx == null ? RequestContext.get() : ctx;
        Map<String, String> idCodes = new HashMap<>(2);
        // The trace id is read as unsigned hexadecimal and stored in decimal, e.g. "ff" becomes
        // "255"; text that is not hex, or does not fit in 64 bits, throws NumberFormatException.
        idCodes.put(TRACE_ID, String.valueOf(Long.parseUnsignedLong(context.getTraceId(), 16)));
        return idCodes;
    }

    /**
     * @param idCodes 为空时取当前请求的跟踪号
     */
    public static void setTraceInfo(CommandInfo command, Map<String, String> idCodes) {
        (idCodes == null ? getDefaultIdCodes(null) : idCodes).forEach(command.getProperties()::set);
    }
}
