package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

/** The trace id of the current thread's work, kept in the logging MDC under "traceId". */
public final class TraceUtils {

    public static final String TRACE_ID = "traceId";

    private TraceUtils() {}

    public static String getTraceId() {
        return MDC.get(TRACE_ID);
    }

    /** Makes the current thread carry the trace id (a new one for a blank id). */
    public static void trace(String traceId) {
        MDC.put(TRACE_ID, traceId == null || traceId.isBlank() ? newTraceId() : traceId);
    }

    public static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static void clear() {
        MDC.remove(TRACE_ID);
    }
}
