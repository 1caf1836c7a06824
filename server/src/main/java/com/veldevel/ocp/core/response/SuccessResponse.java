/*
 * Wraps one value as data, beside the success flag, status 200, creation timestamp and trace id
 * set by field initializers; a null value stays null.
 */
package com.veldevel.ocp.core.response;

import java.time.OffsetDateTime;

import com.veldevel.ocp.common.trace.TraceUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The envelope of a successful API answer carrying one value. */
@Data
@NoArgsConstructor
public class SuccessResponse<T> {

    private boolean successful = true;
    private int status = 200;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private String traceId = TraceUtils.getTraceId();
    private T data;

    public SuccessResponse(T data) {
        this.data = data;
    }
}
