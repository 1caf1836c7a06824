/*
 * Declares host health checks covering agent status, host status, version, clock difference and
 * CPU core binding. The concurrent-named methods take a host list, while checkHostStatus and
 * checkHostAgentStatus act on a single host.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.model.host.Host;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

public interface HostCheckManager {

    void concurrentCheckHostsAgentStatus(List<Host> hostList);

    void checkHostStatus(Host host);

    void checkHostAgentStatus(long hostId);

    void concurrentCheckHostsStatus(List<Host> hostList);

    /**
     * Besides the hosts, the version check takes a map from Long keys to creation times.
     */
    void concurrentCheckHostsVersion(List<Host> hostList, Map<Long, OffsetDateTime> createTimeMap);

    void concurrentCheckHostsClockDiff(List<Host> hostList);

    /**
     * The CPU binding check receives each binding config entity mapped to its list of per-server
     * state entities.
     */
    void concurrentCheckCpuBindCore(List<Host> hostList,
            Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> bindCpuCoreConfigs);
}
