/*
 * Waits for a tenant's binlog setup to become usable, using two polling phases run in order. The
 * first phase retries the manager's isTenantBinlogServiceActive check for the cluster and tenant
 * taken from the context. The second lists the tenant's instances through a cluster-specific
 * BinlogOperator and retries until every instance is RUNNING with conversion running. Both phases
 * pause waitSeconds between attempts and raise their own error code when attempts run out.
 * Rollback and cancel do nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class WaitTenantBinlogServiceActiveTask implements Subtask {

    /**
     * Pause between attempts in both phases; the package-level setter can shorten it, which also
     * shrinks each phase's total wait, e.g. 3 s times 50 attempts is roughly 150 s.
     */
    @Setter(AccessLevel.PACKAGE)
    private int waitSeconds = 3;

    @Override
    public String getName() {
        return "Wait tenant binlog service active";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    @SneakyThrows
    public Context run(Context c) {
        // A failed service check throws before the instance check, so instances are polled only
        // once the service is active.
        checkTenantBinlogServiceActive(c);
        checkAllBinlogInstancesStatus(c);
        return c;
    }

    private void checkTenantBinlogServiceActive(Context c) throws ExecutionException {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        // retry 150 seconds
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder().retryIfResult(Predicates.equalTo(false))
                .retryIfException().withStopStrategy(StopStrategies.stopAfterAttempt(50))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS)).build();
        // A false result or any exception from the check counts as a failed attempt; after the
        // 50th failed attempt the retryer throws RetryException, which is mapped to
        // BINLOG_TENANT_SERVICE_NOT_ACTIVE.
        try {
            retryer.call(() -> {
                boolean active =
                        binlogOperationManager.isTenantBinlogServiceActive(binlogClusterId, tenantId);
                if (!active) {
                    log.info("Tenant binlog service is not active, retrying...");
                }
                return active;
            });
        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_TENANT_SERVICE_NOT_ACTIVE);
        }
        log.info("Tenant binlog service is active, tenantId={}", tenantId);
    }

    private void checkAllBinlogInstancesStatus(Context c) throws ExecutionException {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        // retry 15 minutes
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        // 300 attempts at the default 3 s is roughly 15 minutes, which together with the first
        // phase fits inside the 1800 s default timeout.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder().retryIfResult(Predicates.equalTo(false))
                .retryIfException().withStopStrategy(StopStrategies.stopAfterAttempt(300))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS)).build();
        try {
            retryer.call(() -> {
                List<BinlogInstance> binlogInstances = binlogOperator.listInstancesForTenant(
                        obTenantEntity.getObCluster().getName(), obTenantEntity.getName());
                // An instance is not normal if its state does not map to RUNNING or its
                // convert-running flag is not "Yes" ignoring case; e.g. RUNNING with "yes" passes,
                // while "No" or a null flag fails.
                List<String> notNormalInstances = binlogInstances.stream().filter(binlogInstance -> {
                    final TenantBinlogServiceStatus status =
                            TenantBinlogServiceStatus.fromValue(binlogInstance.getState());
                    return !TenantBinlogServiceStatus.RUNNING.equals(status) ||
                            !StringUtils.equalsIgnoreCase(binlogInstance.getConvertRunning(), "Yes");
                }).map(BinlogInstance::getName).collect(Collectors.toList());

                if (!notNormalInstances.isEmpty()) {
                    log.info("Binlog instance {} status not normal, retrying...", notNormalInstances);
                }
                // An empty instance list yields true, so a tenant with no instances passes at
                // once.
                return notNormalInstances.isEmpty();
            });
        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_STATUS_NOT_NORMAL);
        }
        log.info("All binlog instance status normal, tenantId={}", tenantId);
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
