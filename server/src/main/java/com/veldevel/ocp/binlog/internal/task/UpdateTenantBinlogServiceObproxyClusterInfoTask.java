/*
 * Subtask that replaces the obproxy clusters linked to a tenant's binlog service. run first
 * deletes the service's existing link rows by the service id in the context, then saves one new
 * link row for each obproxy cluster id in the context's to-add list. Each row copies the obproxy
 * cluster's id and name and points at the tenant's service entity. Because deletion comes first
 * and rollback does nothing, a failure while adding leaves the service with only the links saved
 * so far.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateTenantBinlogServiceObproxyClusterInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant binlog service obproxy cluster info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Long serviceId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_BINLOG_SERVICE_ID);
        // Runs before any insert; with an empty to-add list the run ends after this delete and
        // saves nothing.
        binlogDaoManager.deleteTenantBinlogServiceObproxyClusterByServiceId(serviceId);

        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        // Ids to link after the delete; the loop below saves one row per entry, so a repeated id
        // gives repeated rows.
        List<Long> obproxyClusterIdsToAdd =
                ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD);
        obproxyClusterIdsToAdd.forEach(obproxyClusterId -> saveTenantBinlogServiceObproxyCluster(obproxyClusterId,
                tenantId));
        return ctx;
    }

    /**
     * Looks up the obproxy cluster and the tenant's binlog service afresh for each id, so the
     * service is read once per cluster added.
     */
    private void saveTenantBinlogServiceObproxyCluster(Long obproxyClusterId, Long tenantId) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyClusterEntity obproxyClusterEntity = obproxyService.nullSafeGetCluster(obproxyClusterId);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // The service comes from the tenant lookup, not from the service id used for the delete,
        // so both must name the same service for the replacement to hold.
        ObTenantBinlogServiceEntity obTenantBinlogServiceEntity =
                binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);

        ObTenantBinlogServiceObproxyClusterEntity entity = ObTenantBinlogServiceObproxyClusterEntity.builder()
                .obproxyClusterId(obproxyClusterEntity.getId())
                .obproxyClusterName(obproxyClusterEntity.getName())
                .service(obTenantBinlogServiceEntity)
                .build();
        // Each save is separate, so earlier rows stay stored if a later cluster lookup fails.
        binlogDaoManager.save(entity);
        log.info("Save tenant binlog service obproxy cluster success, obproxyClusterName={}, "
                        + "obproxyClusterId={}, serviceId={}",
                obproxyClusterEntity.getName(),
                obproxyClusterEntity.getId(),
                obTenantBinlogServiceEntity.getId());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
