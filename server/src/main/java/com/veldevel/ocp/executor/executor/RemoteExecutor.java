package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Getter;

/**
 * Holds the connect properties of one host for its channel. No job of the program runs commands
 * through it.
 */
public class RemoteExecutor {

    @Getter
    private final ConnectProperties connectProperties;

    public RemoteExecutor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
    }
}
