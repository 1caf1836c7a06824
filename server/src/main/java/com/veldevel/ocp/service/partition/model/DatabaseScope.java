package com.veldevel.ocp.service.partition.model;

/**
 * The platform database a table lives in.
 */
public enum DatabaseScope {
    Metadb,
    Monitordb
}
