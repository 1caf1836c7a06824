package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;

/**
 * RemoteExecutorFactory only create executor with connectProperties of Host.
 */
public interface RemoteExecutorFactory {

    /**
     * Each executor is built for one host id (the log service one for a log service cluster id).
     * The wider overloads add an IP, port, credentials or a secret.
     */
    RemoteExecutor createRemoteExecutor(Long hostId);

    AgentExecutor createAgentExecutor(Long hostId);

    AgentExecutor createLogServiceAgentExecutor(Long logServiceClusterId);

    AgentExecutor createAgentExecutorWithPort(Long hostId, String username, String password);

    /**
     * The third argument is a String port, unlike the Integer ports in the SSH overloads.
     */
    AgentExecutor createAgentExecutor(Long hostId, String username, String port);

    MonitorExecutor createMonitorAgentExecutor(Long hostId);

    SshExecutor createSshExecutor(Long hostId);

    SshExecutor createSshExecutor(Long hostId, SshSecret sshSecret);

    SshExecutor createSshExecutor(Long hostId, String ip, Integer port, SshSecret sshSecret);

    SshExecutor createSshExecutorWithPassword(Long hostId, String ip, String password);

    /**
     * Private-key form without a port. The overload below adds a port and a password.
     */
    SshExecutor createSshExecutorWithPrivateKey(Long hostId, String ip, String username, String privateKeyPath);

    SshExecutor createSshExecutorWithPassword(Long hostId, String ip, Integer port, String username, String password);

    SshExecutor createSshExecutorWithPrivateKey(Long hostId, String ip, Integer port, String username,
            String password, String privateKeyPath);
}
