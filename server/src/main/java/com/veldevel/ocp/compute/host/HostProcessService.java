/*
 * Declares tracking of processes on a host. It can refresh running info, wait for a process to
 * stop or run by name or process id, find a process by alias, react to a stopped process, and fix
 * process ports.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.executor.model.process.ProcessInfo;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface HostProcessService {
    /**
     * rollbackFor = Exception.class rolls the refresh back on checked exceptions too, not only on
     * unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    void refreshProcessesRunningInfoOnHost(long hostId);

    void waitForProcessStop(long hostId, String processName);

    void waitForProcessStop(long hostId, long processId);

    void waitForProcessRunning(long hostId, String processName);

    void waitForProcessRunning(long hostId, long processId);

    Optional<HostProcessEntity> findProcessByAlias(long hostId, String alias);

    void refreshProcessRunningInfo(long hostId, ProcessInfo processInfo);

    void onProcessStopped(long processId);

    List<HostProcessEntity> findAllByHostId(Long hostId);

    void fixProcessPorts(long hostId);
}
