/*
 * Declares one operation that syncs a single log service cluster, chosen by its id.
 */
package com.veldevel.ocp.logservice;

public interface LogServiceClusterSyncService {
    void syncLogServiceCluster(Long clusterId);
}
