/*
 * A subtask that raises a tenant's binlog instance count on each binlog server IP up to the
 * targets stored in the context. run counts the tenant's live instances per IP, sums the
 * "ip-count" targets, and keeps only the positive differences. addBinlogInstances then creates
 * each missing instance under a freshly generated name and waits for it to start before creating
 * the next one. Failures are collected and raised once after every IP has been tried. retry simply
 * reruns run, and rollback drops every live tenant instance whose name is not in
 * BINLOG_INSTANCE_NAMES.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.binlog.internal.helper.BinlogInstanceHelper;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.binlogsdk.param.AddTenantBinlogInstanceInput;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddBinlogInstanceTask implements Subtask {
    @Override
    public String getName() {
        return "Add binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = Long.parseLong(ctx.get(ContextKey.BINLOG_CLUSTER_ID));
        Long tenantId = Long.parseLong(ctx.get(ContextKey.TENANT_ID));
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        // Instances are listed per tenant by OB cluster name and tenant name, so only this
        // tenant's instances count toward the targets.
        List<BinlogInstance> currentBinlogInstances = binlogOperator
                .listInstancesForTenant(tenantEntity.getObCluster().getName(), tenantEntity.getName());
        // Per-IP tally of existing instances. For example, two instances on ip1 and one on ip2
        // give {ip1=2, ip2=1}.
        Map<String, Integer> currentInstanceCountMap = new HashMap<>();
        for (BinlogInstance instance : currentBinlogInstances) {
            currentInstanceCountMap.put(instance.getIp(),
                    currentInstanceCountMap.getOrDefault(instance.getIp(), 0) + 1);
        }
        log.info("The current instances in binlog server: {}", currentInstanceCountMap);

        // Each entry is read as "<ip>-<count>" split on '-'. An entry without '-' throws
        // ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
        // Repeated IPs are summed, so "ip1-2" and "ip1-1" target 3.
        List<String> targetCountList = ContextUtils.getContextList(ctx, ContextKey.TARGET_BINLOG_INSTANCE_COUNT);
        Map<String, Integer> targetInstanceCountMap = new HashMap<>();
        for (String targetCount : targetCountList) {
            String ip = targetCount.split("-")[0];
            Integer count = Integer.valueOf(targetCount.split("-")[1]);
            targetInstanceCountMap.put(ip, targetInstanceCountMap.getOrDefault(ip, 0) + count);
        }

        Map<String, Integer> instanceToAddMap = new HashMap<>();
        for (String ip : targetInstanceCountMap.keySet()) {
            // The deficit is target minus current. For example, a target of 3 on ip1 with 1 live
            // instance gives 2 to add. A zero or negative result is dropped, so this task never
            // removes instances, and IPs that have instances but no target are not considered.
            int countToAdd = targetInstanceCountMap.get(ip) - currentInstanceCountMap.getOrDefault(ip, 0);
            if (countToAdd > 0) {
                instanceToAddMap.put(ip, countToAdd);
            }
        }
        log.info("Need to be added instance this time: {}", instanceToAddMap);
        addBinlogInstances(instanceToAddMap, ctx);
        log.info("Add binlog instance task finished,successfully add binlog instances {}", instanceToAddMap);
        return ctx;
    }

    /**
     * Resolves the tenant, the sys user's password, the config URL and the tenant binlog service
     * once. These shared inputs are then reused for every instance created in the loop.
     */
    private void addBinlogInstances(Map<String, Integer> instanceToAddMap, Context ctx) {
        Long tenantId = Long.parseLong(ctx.get(ContextKey.TENANT_ID));
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        String cdcroPassword = findCdcroPassword(tenantId);
        String configUrl = getConfigUrl(tenantId);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        ObTenantBinlogServiceEntity binlogService = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);

        Long binlogClusterId = Long.parseLong(ctx.get(ContextKey.BINLOG_CLUSTER_ID));
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        BinlogInstanceHelper binlogInstanceHelper = BeanUtils.getBean(BinlogInstanceHelper.class);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);

        Map<String, String> failedInstanceMap = new HashMap<>();
        for (String ip : instanceToAddMap.keySet()) {
            int count = instanceToAddMap.get(ip);
            for (int i = 0; i < count; i++) {
                // The name starts as null, so a failure during name generation itself is recorded
                // with a null name.
                String binlogInstanceName = null;
                try {
                    binlogInstanceName = binlogInstanceHelper.generateBinlogInstanceName(binlogClusterId);
                    AddTenantBinlogInstanceInput input = AddTenantBinlogInstanceInput.builder()
                            .binlogInstanceName(binlogInstanceName).obClusterName(tenant.getObCluster().getName())
                            .obTenantName(tenant.getName())
                            .username(binlogService.getSysUserName())
                            .password(cdcroPassword)
                            .Ip(ip).clusterUrl(configUrl).build();
                    binlogOperator.addTenantBinlogInstance(input);
                    // The next instance is only attempted after this one is reported started, so
                    // additions on all IPs happen one at a time.
                    binlogOperationManager.waitBinlogInstanceStarted(binlogClusterId, binlogInstanceName);
                } catch (Exception e) {
                    // Failures do not stop the loop. The map is keyed by IP, so it keeps only the
                    // last failed name for each IP.
                    failedInstanceMap.put(ip, binlogInstanceName);
                    log.error("Failed to add binlog instance {} on binlog server {}", binlogInstanceName, ip, e);
                }
            }
        }
        // The error is raised only after every IP was attempted, so instances that were added
        // successfully stay in place.
        if (!failedInstanceMap.isEmpty()) {
            log.error("Failed to add binlog instance collection {}", failedInstanceMap);
            throw ExceptionUtils.newException(ErrorCodes.BINLOG_INSTANCE_FAILED_ADD_REPLICATE);
        }

    }

    /**
     * Fetches the password for the binlog service's sys user name from the credential service,
     * looked up under tenant "sys" of the tenant's OB cluster.
     */
    private String findCdcroPassword(Long tenantId) {
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        ObTenantBinlogServiceEntity binlogService = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        CredentialService credentialService = BeanUtils.getBean(CredentialService.class);
        return credentialService.acquireObPassword(tenant.getObCluster().getName(),
                "sys",
                binlogService.getSysUserName());
    }

    /**
     * The config URL comes from the cluster info of the tenant's cluster id.
     */
    private String getConfigUrl(Long tenantId) {
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        ClusterInfo clusterInfo = clusterService.getClusterInfo(tenant.getClusterId());
        return clusterInfo.getConfigUrl();
    }

    /**
     * The differences are recomputed from the live listing, so instances added by an earlier
     * partial run reduce what a retry adds.
     */
    @Override
    public Context retry(Context ctx) {
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        // Names in this list are kept, and every other current instance of the tenant is treated
        // as added by this task and removed.
        List<String> originalInstanceNames = ContextUtils.getContextList(ctx, ContextKey.BINLOG_INSTANCE_NAMES);
        Long binlogClusterId = Long.parseLong(ctx.get(ContextKey.BINLOG_CLUSTER_ID));
        Long tenantId = Long.parseLong(ctx.get(ContextKey.TENANT_ID));
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogInstance> currentInstances =
                binlogOperator.listInstancesForTenant(tenant.getObCluster().getName(), tenant.getName());

        for (BinlogInstance instance : currentInstances) {
            /* if the instance is one of the defaulted initial instances, skip to drop */
            if (originalInstanceNames.contains(instance.getName())) {
                continue;
            }
            // The instance is dropped on the binlog server first, then its metadata record is
            // deleted. If the drop throws, the record is not deleted and the remaining instances
            // are not processed.
            binlogOperator.dropBinlogInstance(instance.getName());
            binlogDaoManager.deleteBinlogInstance(binlogClusterId, instance.getName());
        }

        return ctx;
    }

    /**
     * Cancellation is a no-op.
     */
    @Override
    public void cancel() {

    }
}
