/*
 * Picks a server from a binlog cluster's stored metadata and builds a connection-based operator
 * for it. A cluster id is resolved through the DAO manager to its server list, running servers are
 * preferred, and one is chosen at random. A server id goes straight to the same private builder,
 * which turns the server's ip and port into connect properties.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.binlogsdk.operator.ConnectProperties;
import com.veldevel.ocp.binlogsdk.operator.SimpleBinlogOperator;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogOperatorFactory {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    /**
     * Servers whose status is RUNNING are kept. If none are, the whole server list is used
     * instead, so a cluster with only stopped servers still yields an operator.
     */
    public BinlogOperator createBinlogOperator(Long binlogClusterId) {
        BinlogClusterEntity clusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        List<BinlogServerEntity> servers = clusterEntity.getServers();

        // prefer to create binlog operator on running binlog server
        List<BinlogServerEntity> runningServers = servers.stream()
                .filter(server -> BinlogServerStatus.RUNNING.equals(server.getStatus()))
                .collect(Collectors.toList());

        // If the cluster has no servers at all, the chooser receives an empty list, nextInt(0, 0)
        // returns 0, and get(0) throws IndexOutOfBoundsException.
        return createBinlogOperator(
                randomChooseBinlogServer(CollectionUtils.isEmpty(runningServers) ? servers : runningServers));
    }

    private BinlogServerEntity randomChooseBinlogServer(List<BinlogServerEntity> servers) {
        int size = servers.size();
        // randomly choose one server from servers
        int idx = RandomUtils.nextInt(0, size);
        return servers.get(idx);
    }

    public BinlogOperator createBinlogServerOperator(Long binlogServerId) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        return createBinlogOperator(serverEntity);
    }

    /**
     * Only ip and port go into the connect properties. Each call builds a new operator and nothing
     * is cached.
     */
    private BinlogOperator createBinlogOperator(BinlogServerEntity serverEntity) {
        ConnectProperties connectProperties = ConnectProperties.builder()
                .address(serverEntity.getIp()).port(serverEntity.getPort()).build();
        return new SimpleBinlogOperator(connectProperties);
    }
}
