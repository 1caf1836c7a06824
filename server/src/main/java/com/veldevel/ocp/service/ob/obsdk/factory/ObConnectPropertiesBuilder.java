package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Comparator;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the connection settings for a cluster from its metadb rows: the SQL address of one of its servers
 * (root servers first) and the login from the credential store (the cluster's own credential for the sys
 * tenant, else a stored OB credential of the tenant, else the tenant's administrator with its stored password).
 * With ocp.env=oas the clusters are reached as the monitor user, with the password the credential service gives
 * for the cluster, tenant and user names.
 */
@Component
public class ObConnectPropertiesBuilder {

    static final String SYS_TENANT = "sys";

    static final String ROOT_USER = "root";

    static final String OCP_MONITOR = "ocp_monitor";

    @Value("${ocp.env:private}")
    private String env = "private";

    @Autowired
    private CredentialService credentialService;

    /**
     * The sys tenant's root user: the cluster's own credential when it has one, otherwise the stored password
     * of root@sys.
     */
    public ConnectProperties sysRoot(ObClusterEntity cluster) {
        ObJdbcSecret secret = null;
        if (cluster.getCredentialId() != null) {
            Credential credential = credentialService.getCredential(cluster.getCredentialId());
            secret = credential == null ? null : credential.getObJdbcSecret();
        }
        if (secret != null && secret.getUsername() != null) {
            ConnectProperties properties = address(cluster);
            properties.setTenantName(SYS_TENANT);
            properties.setUsername(secret.getUsername());
            properties.setPassword(secret.getPassword());
            return properties;
        }
        return tenantAdmin(cluster, SYS_TENANT, ROOT_USER);
    }

    /**
     * The tenant's stored OB credential, or else the given administrator with its stored password (with
     * ocp.env=oas: the monitor user).
     */
    public ConnectProperties tenantAdmin(ObClusterEntity cluster, String tenantName, String adminUser) {
        if (isOas()) {
            return tenantUser(cluster, tenantName, OCP_MONITOR);
        }
        ObJdbcSecret secret = credentialService.listCredentials(AccessTargetType.OB).stream()
                .map(Credential::getObJdbcSecret)
                .filter(s -> s != null && s.getUsername() != null && tenantName.equals(s.getTenantName())
                        && (cluster.getId().equals(s.getClusterId()) || cluster.getName().equals(s.getClusterName())))
                .findFirst().orElse(null);
        if (secret != null) {
            ConnectProperties properties = address(cluster);
            properties.setTenantName(tenantName);
            properties.setUsername(secret.getUsername());
            properties.setPassword(secret.getPassword());
            return properties;
        }
        return tenantUser(cluster, tenantName, adminUser);
    }

    /**
     * A user of a tenant with its stored password.
     */
    public ConnectProperties tenantUser(ObClusterEntity cluster, String tenantName, String username) {
        ConnectProperties properties = address(cluster);
        properties.setTenantName(tenantName);
        properties.setUsername(username);
        properties.setPassword(isOas() ? credentialService.acquireObPassword(cluster.getName(), tenantName, username)
                : credentialService.acquireObPassword(cluster.getId(), tenantName, username));
        return properties;
    }

    private boolean isOas() {
        return "oas".equalsIgnoreCase(env);
    }

    private ConnectProperties address(ObClusterEntity cluster) {
        ObServerEntity server = cluster.getServers() == null ? null : cluster.getServers().stream()
                .filter(s -> s.getIp() != null && s.getSqlPort() != null)
                .min(Comparator.comparing((ObServerEntity s) -> !Boolean.TRUE.equals(s.getWithRootserver()))
                        .thenComparing(ObServerEntity::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                .orElse(null);
        if (server == null) {
            throw ExceptionUtils.newException(ErrorCodes.OB_CLUSTER_NO_AVAILABLE_SERVER, cluster.getName());
        }
        return ConnectProperties.builder()
                .address(Objects.requireNonNull(server.getIp()))
                .port(server.getSqlPort())
                .clusterName(cluster.getName())
                .connectionMode(ConnectionMode.DIRECT)
                .build();
    }
}
