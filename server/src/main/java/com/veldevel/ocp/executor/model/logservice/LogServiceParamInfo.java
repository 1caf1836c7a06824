/*
 * Name and value of one log-service parameter, with its create and modify times.
 */
package com.veldevel.ocp.executor.model.logservice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log-service parameter; times are in microseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceParamInfo {
    private String name;
    private String value;
    /**
     * Long wrapper, so a missing time is null rather than zero.
     */
    private Long createTime;
    private Long modifyTime;
}
