package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Getter;

/**
 * Holds the connect properties of one host for its channel. No job of the program runs commands
 * through it.
 */
public class MonitorExecutor {

    @Getter
    private final ConnectProperties connectProperties;

    public MonitorExecutor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
    }
}
