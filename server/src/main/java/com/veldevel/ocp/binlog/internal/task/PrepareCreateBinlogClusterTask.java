/*
 * Preparation step for creating a binlog cluster. run records RUNNING as the target cluster and
 * server statuses in the context, and retry simply repeats run. When the context reports a
 * rollback, rollback releases the reservation on each host in HOST_IDS, deletes the whole
 * cluster's stored information, then removes binlog files under the install path on each host.
 * Unlike the add-server step, it does not reset the cluster status afterwards.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogClusterServiceImpl;
import com.veldevel.ocp.binlog.internal.BinlogHostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateBinlogClusterTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare create binlog cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return (int) TimeUnit.MINUTES.toSeconds(30);
    }

    @Override
    public Context run(Context context) {
        context.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        context.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.RUNNING.name());
        return context;
    }

    @Override
    public Context rollback(Context c) {
        if (ContextUtils.isRollback(c)) {
            // The steps run in order without a catch, so a failure in one leaves the later ones
            // undone.
            this.unReserveHost(c);
            this.deleteClusterInfo(c);
            this.cleanBinlogFiles(c);
        }
        return c;
    }

    /**
     * Removes files under the context's install path on every host in HOST_IDS, one call per host.
     */
    private void cleanBinlogFiles(Context c) {
        BinlogHostOperationService binlogHostOperationService = BeanUtils.getBean(BinlogHostOperationService.class);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        String installPath = c.get(ContextKey.INSTALL_PATH);
        for (Long hostId : hostIds) {
            binlogHostOperationService.cleanAllFiles(hostId, installPath);
        }
        log.info("clean binlog files done, hostIds={}, installPath={}", hostIds, installPath);
    }

    private void unReserveHost(Context c) {
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        String serviceTypeStr = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        // An unknown or null service type name throws here, before any host reservation is
        // released.
        HostServiceType serviceType = HostServiceType.valueOf(serviceTypeStr);
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        for (Long hostId : hostIds) {
            hostServiceManager.unReserveHost(hostId, serviceType, serviceName);
        }
        log.info("unreserve host done, hostIds={}, serviceType={}, serviceName={}", hostIds, serviceType, serviceName);
    }

    private void deleteClusterInfo(Context c) {
        // The whole cluster's information is removed through the cluster service by id, not server
        // by server.
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogClusterServiceImpl binlogClusterService = BeanUtils.getBean(BinlogClusterServiceImpl.class);
        binlogClusterService.deleteBinlogClusterInfo(binlogClusterId);
        log.info("delete binlog cluster info done, binlogClusterId={}", binlogClusterId);
    }

    @Override
    public void cancel() {

    }

    /**
     * Retrying writes the same two keys with the same values again, so repeating it gives the same
     * context.
     */
    @Override
    public Context retry(Context c) {
        return run(c);
    }
}
