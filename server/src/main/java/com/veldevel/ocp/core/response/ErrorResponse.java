package com.veldevel.ocp.core.response;

import java.time.OffsetDateTime;

import com.veldevel.ocp.common.trace.TraceUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The envelope of a refused API answer: its status, and the error code (where there is one) with its message. */
@Data
@NoArgsConstructor
public class ErrorResponse {

    private boolean successful = false;
    private int status;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private String traceId = TraceUtils.getTraceId();
    private Error error;

    public ErrorResponse(int status, String code, String message) {
        this.status = status;
        this.error = new Error(code, message);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Error {
        private String code;
        private String message;
    }
}
