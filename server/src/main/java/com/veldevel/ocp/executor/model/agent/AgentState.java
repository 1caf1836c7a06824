/*
 * Lifecycle states of an agent, from STARTING through STOPPED, plus UNKNOWN.
 */
package com.veldevel.ocp.executor.model.agent;

public enum AgentState {
    UNKNOWN,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
}
