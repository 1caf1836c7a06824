package com.veldevel.ocp.core.response;

import java.time.OffsetDateTime;

import com.veldevel.ocp.common.trace.TraceUtils;

import lombok.Data;

/** The envelope of a successful API answer without a value. */
@Data
public class NoDataResponse {

    private boolean successful = true;
    private int status = 200;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private String traceId = TraceUtils.getTraceId();
}
