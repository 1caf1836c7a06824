/*
 * Builds AgentExecutor instances for hosts: the host row comes from HostDaoManager, its port from
 * agentPort and its basic auth from hostAgentAuth, and agentProperties combines them into the
 * ConnectProperties the executor is created with. The log-service variant first resolves a
 * cluster's servers with a JPQL query, hands each host id to createAgentExecutor and keeps the
 * first executor whose status call succeeds.
 */
package com.veldevel.ocp.compute.host.internal;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.internal.auth.Authentication;
import com.veldevel.ocp.executor.internal.auth.http.HttpAuthentication;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Builds agent executors from the host's inner address and agent port (the host's own port, else
 * {@code ocp.agent.http.port}); a host whose credential holds an agent secret gets basic auth.
 */
@Slf4j
@Service
public class RemoteExecutorFactoryImpl implements RemoteExecutorFactory {

    @Autowired
    private HostDaoManager hostDaoManager;

    @Lazy
    @Autowired
    private CredentialService credentialService;

    /**
     * Used only for the log-service server query.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Falls back to 62888 when ocp.agent.http.port is not set.
     */
    @Value("${ocp.agent.http.port:62888}")
    private int defaultAgentPort;

    @Override
    public RemoteExecutor createRemoteExecutor(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public AgentExecutor createAgentExecutor(Long hostId) {
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        // Auth comes from the host's credential and is null when the host has no agent secret.
        return new AgentExecutor(agentProperties(host, agentPort(host), hostAgentAuth(host)));
    }

    /**
     * Every caller passes a log-service cluster id. The servers of that cluster are tried in order
     * and the first whose agent answers is used.
     */
    @Override
    public AgentExecutor createLogServiceAgentExecutor(Long logServiceClusterId) {
        // Servers are filtered through zone.cluster.id and sorted by server id, so with servers 3
        // and 7 in the cluster the host of server 3 is tried first.
        List<Long> hostIds = entityManager.createQuery(
                "select s.hostId from LogServiceServerEntity s where s.zone.cluster.id = :clusterId order by s.id",
                Long.class)
                .setParameter("clusterId", logServiceClusterId)
                .getResultList();
        // Stops an empty server list before the loop, which would otherwise end at the final throw
        // with lastError still null.
        ExceptionUtils.require(!hostIds.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "log service server",
                logServiceClusterId);
        RuntimeException lastError = null;
        for (Long hostId : hostIds) {
            try {
                AgentExecutor executor = createAgentExecutor(hostId);
                // Used only as a reachability probe: its result is discarded, and any
                // RuntimeException sends the loop on to the next host.
                executor.getAgentStatus();
                return executor;
            } catch (RuntimeException e) {
                log.warn("agent of log service host {} (cluster {}) not reachable: {}", hostId,
                        logServiceClusterId, e.getMessage());
                lastError = e;
            }
        }
        // Reached only when every host failed, so the caller sees the last host's error while
        // earlier ones appear only in the warning log.
        throw lastError;
    }

    /**
     * The given username and password become the basic auth in place of the host credential; the
     * port is still the host's own or the default.
     */
    @Override
    public AgentExecutor createAgentExecutorWithPort(Long hostId, String username, String password) {
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        return new AgentExecutor(agentProperties(host, agentPort(host), new HttpAuthentication(username, password)));
    }

    @Override
    public AgentExecutor createAgentExecutor(Long hostId, String username, String port) {
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        // A null port keeps the host's or the default port; otherwise surrounding spaces are
        // trimmed, so " 8089 " gives 8089, and text that is not a number, the empty string
        // included, throws NumberFormatException.
        int agentPort = port == null ? agentPort(host) : Integer.parseInt(port.trim());
        return new AgentExecutor(agentProperties(host, agentPort, hostAgentAuth(host)));
    }

    @Override
    public MonitorExecutor createMonitorAgentExecutor(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutor(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutor(Long hostId, SshSecret sshSecret) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutor(Long hostId, String ip, Integer port, SshSecret sshSecret) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutorWithPassword(Long hostId, String ip, String password) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutorWithPrivateKey(Long hostId, String ip, String username, String privateKeyPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutorWithPassword(Long hostId, String ip, Integer port, String username,
            String password) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public SshExecutor createSshExecutorWithPrivateKey(Long hostId, String ip, Integer port, String username,
            String password, String privateKeyPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    private int agentPort(HostEntity host) {
        // The host's own agent port wins; when it is null the configured default is used, 62888
        // unless overridden.
        return host.getAgentPort() != null ? host.getAgentPort() : defaultAgentPort;
    }

    /**
     * Returns null, meaning no HTTP auth, when the host has no credential id, getCredential
     * returns null, or the credential holds no agent secret.
     */
    private HttpAuthentication hostAgentAuth(HostEntity host) {
        if (host.getCredentialId() == null) {
            return null;
        }
        Credential credential = credentialService.getCredential(host.getCredentialId());
        if (credential == null || credential.getAgentSecret() == null) {
            return null;
        }
        return new HttpAuthentication(credential.getAgentSecret().getUsername(),
                credential.getAgentSecret().getPassword());
    }

    /**
     * Agent traffic goes to the inner IP address on the given HTTP port; the SSH port is copied
     * too, and a null auth still yields an Authentication object whose HTTP auth is null.
     */
    private ConnectProperties agentProperties(HostEntity host, int port, HttpAuthentication auth) {
        return ConnectProperties.builder()
                .hostId(host.getId())
                .hostAddress(host.getInnerIpAddress())
                .httpPort(port)
                .sshPort(host.getSshPort())
                .authentication(Authentication.builder().httpAuth(auth).build())
                .build();
    }
}
