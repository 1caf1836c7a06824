/*
 * Lombok data holder for an agent's state, readiness, version, pid and socket, plus a map of
 * service statuses keyed by string.
 */
package com.veldevel.ocp.executor.model.agent;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentStatus {

    private AgentState state;
    private boolean ready;
    private String version;
    private long pid;
    private String socket;

    private Map<String, AgentServiceStatus> services;

}
