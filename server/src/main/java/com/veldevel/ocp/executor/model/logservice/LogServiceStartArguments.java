/*
 * Settings for starting a log service, sent inside LogServiceStartRequest; every field is a
 * wrapper or a string and so can be null.
 */
package com.veldevel.ocp.executor.model.logservice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceStartArguments {
    private Long clusterId;
    private String localIp;
    private Integer svrPort;
    private Integer webPort;
    private String logDiskPath;
    private String optionString;
}
