/*
 * Builds the alarm targets that describe log service clusters and their hosts, so that alarm rules
 * can be matched against them. At bean initialisation, init registers two supplier methods with
 * AlarmTargetService. Each supplier loads every cluster and turns it into one AlarmTarget of type
 * LOG_SERVICE. One target has CLUSTER scope with one instance per cluster, and the other has HOST
 * scope, where each instance also carries the hosts of every server across the cluster's zones.
 * Both return null when there are no clusters.
 */
package com.veldevel.ocp.logservice;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.logservice.model.LogServiceServer;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class LogServiceAlarmTargetProvider {

    @Autowired
    private LogServiceClusterService logServiceClusterService;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @PostConstruct
    public void init() {
        // Method references are registered, not built targets, so each time the alarm service
        // calls a provider the clusters are loaded again at that moment instead of being fixed at
        // startup.
        alarmTargetService.addAlarmTargetProvider(this::buildLogServiceClusterAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildLogServiceHostAlarmTarget);
    }

    private AlarmTarget buildLogServiceClusterAlarmTarget() {
        List<LogServiceCluster> clusters = listAllClusters();
        return buildLogServiceClusterTarget(clusters);
    }

    private AlarmTarget buildLogServiceHostAlarmTarget() {
        List<LogServiceCluster> clusters = listAllClusters();
        return buildLogServiceHostTarget(OcpAppType.LOG_SERVICE, OcpAlarmScope.HOST, clusters);
    }

    private List<LogServiceCluster> listAllClusters() {
        // The param is built with no fields set and Pageable.unpaged() requests one page holding
        // all matches; getContent unwraps that page into a plain list.
        return logServiceClusterService.listClusters(ListLogServiceClusterParam.builder().build(),
                Pageable.unpaged()).getContent();
    }

    @VisibleForTesting
    AlarmTarget buildLogServiceClusterTarget(List<LogServiceCluster> clusters) {
        // Returns null for a null or empty list. Both obClusterId and clusterId are copied from
        // the cluster id, so the filter drops clusters whose id is null; for example, clusters
        // with ids 5 and null yield a target with one instance.
        return CollectionUtils.isEmpty(clusters) ? null :
                AlarmTarget.builder()
                        .appType(OcpAppType.LOG_SERVICE)
                        .scope(OcpAlarmScope.CLUSTER)
                        .includeTargets(clusters.stream()
                                .map(this::buildLogServiceClusterTargetInstance)
                                // skip alarm target instances whose cluster id is null
                                .filter(t -> t.getCluster().getObClusterId() != null)
                                .collect(Collectors.toList()))
                        .build();
    }

    @VisibleForTesting
    AlarmTarget buildLogServiceHostTarget(OcpAppType appType, OcpAlarmScope scope, List<LogServiceCluster> clusters) {
        // Same null result for a null or empty list, but unlike the cluster target no instance is
        // filtered out; appType and scope come from the caller, and init passes LOG_SERVICE and
        // HOST.
        if (CollectionUtils.isEmpty(clusters)) {
            return null;
        }
        List<AlarmTargetInstance> instances = clusters.stream()
                .map(this::buildLogServiceHostTargetInstance)
                .collect(Collectors.toList());
        return AlarmTarget.builder()
                .appType(appType)
                .scope(scope)
                .includeTargets(instances)
                .build();
    }

    private AlarmTargetInstance buildLogServiceClusterTargetInstance(LogServiceCluster cluster) {
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .build())
                .build();
    }

    private AlarmTargetInstance buildLogServiceHostTargetInstance(LogServiceCluster cluster) {
        // A cluster with no zones or servers still produces an instance, with an empty host list.
        List<AlarmTargetInstance.AlarmTargetHost> hosts = listServers(cluster)
                .stream()
                .map(this::server2Host)
                .collect(Collectors.toList());
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetInstance.AlarmTargetCluster.builder()
                        .obClusterId(cluster.getId())
                        .clusterId(cluster.getId())
                        .name(cluster.getName())
                        .build())
                .hosts(hosts)
                .build();
    }

    private List<LogServiceServer> listServers(LogServiceCluster cluster) {
        // Zones whose server list is null or empty contribute nothing; servers from the remaining
        // zones are concatenated in zone order.
        if (cluster == null || CollectionUtils.isEmpty(cluster.getZones())) {
            return Collections.emptyList();
        }
        return cluster.getZones().stream()
                .filter(zone -> !CollectionUtils.isEmpty(zone.getServers()))
                .flatMap(zone -> zone.getServers().stream())
                .collect(Collectors.toList());
    }

    private AlarmTargetInstance.AlarmTargetHost server2Host(LogServiceServer server) {
        // The host's id is taken from the server's getHostId, its hostId from the server's getId,
        // and its ip from getIp.
        return AlarmTargetInstance.AlarmTargetHost.builder()
                .id(server.getHostId())
                .hostId(server.getId())
                .hostIp(server.getIp())
                .build();
    }

}
