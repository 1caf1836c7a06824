/*
 * Access kinds that can be asked of a host directory.
 */
package com.veldevel.ocp.executor.model.file;

public enum HostDirectoryPermission {
    READ,
    WRITE,
    EXECUTE
}
