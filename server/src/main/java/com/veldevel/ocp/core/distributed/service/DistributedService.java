package com.veldevel.ocp.core.distributed.service;

/**
 * A service of which one node of the platform is the leader.
 */
public interface DistributedService {

    String getKey();

    boolean isLeader();
}
