package com.veldevel.ocp.core.metadb.repo.compute;

/**
 * Count of observer hosts per host type (a Spring Data projection).
 */
public interface ObServerHostTypeStats {

    String getIp();

    String getHostTypeName();
}
