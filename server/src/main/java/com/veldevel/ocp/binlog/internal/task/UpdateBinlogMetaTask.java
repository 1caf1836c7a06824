/*
 * Subtask that records a target version for a binlog cluster: it reads the cluster id and version
 * from the context, writes the version onto the host service record of each server host in the
 * cluster, then sets the cluster's own version. Host records are updated before the cluster
 * record, so a failure midway leaves some hosts at the new version while the cluster still shows
 * the old one, and rollback does nothing to undo this.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Update binlog meta info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String targetVersion = ContextUtils.getContextValue(ctx, ContextKey.TARGET_VERSION);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        HostServiceRepository hostServiceRepository = BeanUtils.getBean(HostServiceRepository.class);
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);

        // With no servers in the cluster, no host is updated and only the cluster version is
        // written.
        binlogClusterEntity.getServers()
                .forEach(binlogServerEntity -> hostServiceRepository.updateVersionByHostId(
                        binlogServerEntity.getHostId(), targetVersion));
        // Written last, so the cluster version changes only after every host update has succeeded.
        binlogDaoManager.updateBinlogClusterVersion(binlogClusterId, targetVersion);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
