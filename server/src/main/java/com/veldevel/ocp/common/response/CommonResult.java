/*
 * Builds the JSON envelope of a successful answer, with the capitalised property names that
 * JsonProperty sets.
 */
package com.veldevel.ocp.common.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.common.trace.TraceUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The envelope of the config URL answers: {"Code", "Message", "Success", "Data", "Trace"}.
 */
@Data
@NoArgsConstructor
public class CommonResult<T> {

    @JsonProperty("Code")
    private int code;

    @JsonProperty("Message")
    private String message;

    @JsonProperty("Success")
    private boolean success;

    @JsonProperty("Data")
    private T data;

    @JsonProperty("Trace")
    private String trace;

    public static <T> CommonResult<T> success(T data) {
        CommonResult<T> result = new CommonResult<>();
        result.code = 200;
        result.message = "successful";
        result.success = true;
        result.data = data;
        // The trace id comes from the current thread's logging context, so it is null unless one
        // was put there on this thread first.
        result.trace = TraceUtils.getTraceId();
        return result;
    }
}
