/*
 * Declares statistics lookups over hosts: a per-IDC summary, the IPs in one cluster that match a
 * list of host types, and host-type stats for a list of IPs.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.ObServerHostTypeStats;
import com.veldevel.ocp.core.model.host.HostIdcStats;

import java.util.List;

/**
 * @Descriptions: stats service
 */
public interface ComputeStatsService {
    List<HostIdcStats> hostByIdc();

    List<String> listIpByClusterIdAndHostTypes(long clusterId, List<String> hostType);

    List<ObServerHostTypeStats> listObServerHostTypeByIp(List<String> ip);
}
