/*
 * Declares host-level helpers. They find a port from a set of port actions, run commands and read
 * hostname or OS over SSH, collect host info, and read clock difference, inner IP and hardware
 * config.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;

import java.util.Collection;
import java.util.Optional;

public interface HostManager {

    /**
     * Interface fields are implicitly public static final, so these user-name constants are shared
     * by every implementation and caller.
     */
    String ROOT_USER = "root";
    String ADMIN_USER = "admin";

    String findMgragentPort(long hostId, Collection<String> portActions);

    /**
     * The four deprecated methods address a host by raw ip, port, username and password rather
     * than by host id; the second executeSshCommand adds a timeout.
     */
    @Deprecated
    String executeSshCommand(String ip, int port, String username, String password, String command);

    @Deprecated
    String executeSshCommand(String ip, int port, String username, String password, String command, long timeout);

    @Deprecated
    String getHostName(String ip, int port, String username, String password);

    @Deprecated
    String getOperatingSystem(String ip, int port, String username, String password);

    HostInfo getHostInfo(Long hostId, String ip, int port, SshSecret sshSecret);

    /**
     * Returns Optional, so callers must handle the case where no clock difference is available for
     * the host.
     */
    Optional<Long> getServerClockDiff(HostEntity host);

    String getInnerIpAddress(Long hostId);

    void updateHardwareConfig(long hostId, HostInfoResult hostInfo);

    HardwareConfig getHardwareConfig(long hostId);
}
