/*
 * Field initializers set the success flag, status 200, timestamp and trace id when the object is
 * built, and the list constructor replaces a null list with an empty one, so data.contents is
 * never null right after construction.
 */
package com.veldevel.ocp.core.response;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import com.veldevel.ocp.common.trace.TraceUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The envelope of a successful API answer carrying a list, as data.contents. */
@Data
@NoArgsConstructor
public class IterableResponse<T> {

    private boolean successful = true;
    private int status = 200;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private String traceId = TraceUtils.getTraceId();
    private Contents<T> data = new Contents<>();

    public IterableResponse(List<T> contents) {
        this.data = new Contents<>(contents == null ? new ArrayList<>() : contents);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Contents<T> {
        private List<T> contents = new ArrayList<>();
    }
}
