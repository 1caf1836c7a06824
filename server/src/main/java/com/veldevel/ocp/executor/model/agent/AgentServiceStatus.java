/*
 * Lombok data holder, with a builder and both constructors, for one service's state, version, pid,
 * start and end times, socket and port.
 */
package com.veldevel.ocp.executor.model.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentServiceStatus {

    private AgentState state;
    private String version;
    private long pid;
    private long startAt;
    private long endAt;
    private String socket;
    private Integer port;

}
