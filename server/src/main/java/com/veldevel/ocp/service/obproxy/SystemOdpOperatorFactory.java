package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpJdbcOperator;
import com.veldevel.ocp.odpsdk.OdpOperator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds ODP operators that act as the proxy's system user (root@proxysys) on one obproxy server,
 * with the password kept for its cluster in the metadb.
 */
@Slf4j
@Component
public class SystemOdpOperatorFactory {

    @Value("${ocp.obproxy.sys-username:root@proxysys}")
    private String sysUsername;

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    public OdpOperator createOdpOperator(ObproxyServerEntity server) {
        ObproxyClusterEntity cluster = server.getCluster();
        if (cluster == null || cluster.getSysPassword() == null) {
            // The server row may come detached without its cluster; read the cluster again.
            Long clusterId = cluster == null ? null : cluster.getId();
            cluster = clusterId == null ? null : obproxyDaoManager.nullSafeGetCluster(clusterId);
        }
        ConnectProperties connectProperties = ConnectProperties.builder()
                .address(server.getIp())
                .port(server.getSqlPort())
                .username(sysUsername)
                .password(cluster == null ? null : cluster.getSysPassword())
                .build();
        log.debug("Create odp operator, connectProperties={}", connectProperties);
        return new OdpJdbcOperator(connectProperties);
    }
}
