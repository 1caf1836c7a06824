/*
 * Declares builders that turn a host id into ConnectProperties for one of four executor kinds:
 * remote, agent, monitor and SSH. Each kind has a form keyed by host id alone, and wider overloads
 * that also pass an IP, port, username, password, key path or secret explicitly.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

public interface ExecutorPropertiesBuilder {

    ConnectProperties buildRemoteExecutorProperties(Long hostId);

    ConnectProperties buildAgentExecutorProperties(Long hostId);

    ConnectProperties buildAgentExecutorProperties(Long hostId, String username, String password);

    /**
     * This agent overload overrides two Integer ports, a service port and a monitor port, rather
     * than the credentials the previous overload takes.
     */
    ConnectProperties buildAgentExecutorProperties(Long hostId, Integer port, Integer monitorPort);

    ConnectProperties buildMonitorExecutorProperties(Long hostId);

    ConnectProperties buildMonitorExecutorProperties(Long hostId, String username, String password, AgentSecret secret);

    ConnectProperties buildSshExecutorProperties(Long hostId);

    ConnectProperties buildSshExecutorProperties(Long hostId, SshSecret sshSecret);

    ConnectProperties buildSshExecutorProperties(Long hostId, String username, Integer port, SshSecret secret);

    /**
     * These SSH overloads are told apart only by the count and types of their arguments, so
     * argument order at call sites (ip, then port, username, password, key path) decides which one
     * runs.
     */
    ConnectProperties buildSshExecutorProperties(Long hostId, String ip, String password);

    ConnectProperties buildSshExecutorProperties(Long hostId, String ip, String username, String password);

    ConnectProperties buildSshExecutorProperties(Long hostId, String ip, Integer port, String username,
            String password);

    ConnectProperties buildSshExecutorProperties(Long hostId, String ip, Integer port, String username,
            String password, String privateKeyPath);
}
