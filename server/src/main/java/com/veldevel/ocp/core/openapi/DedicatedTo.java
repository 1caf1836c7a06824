package com.veldevel.ocp.core.openapi;

/** The consumer an API is meant for. */
public enum DedicatedTo {
    FRONTEND, OPEN_API
}
