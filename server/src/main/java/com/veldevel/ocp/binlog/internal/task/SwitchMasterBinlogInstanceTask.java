/*
 * Makes a named binlog instance the master for one tenant and waits until the tenant's binlog
 * status confirms the change. The cluster id, instance name, tenant id and force flag come from
 * the context. The cluster and tenant names come from the tenant's metadata record. The switch is
 * requested once, and a retryer then polls the status at a fixed interval. When polling runs out,
 * the task fails with BINLOG_INSTANCE_FAILED_SWITCH_MASTER. Rollback is prohibited, and a retry
 * issues the switch again before polling.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwitchMasterBinlogInstanceTask implements Subtask {

    /**
     * Sets the pause between status polls, in seconds. The package-level setter lets code in the
     * same package shorten it. With the default of 2 and 200 attempts, there are 199 pauses, so
     * polling lasts about 398 seconds plus the time of the calls themselves.
     */
    @Setter(AccessLevel.PACKAGE)
    private int waitSeconds = 2;

    @Override
    public String getName() {
        return "Switch master binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String instanceName = ctx.get(ContextKey.BINLOG_INSTANCE_NAME);
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        boolean force = ctx.getBoolean(ContextKey.BINLOG_INSTANCE_SWITCH_MASTER_FORCE);

        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);


        log.info("Switch binlog instance {} to new master instance for {}:{}, force:{}", instanceName,
                tenant.getObCluster().getName(), tenant.getName(), force);
        // Only this call changes anything. The polling below only observes the result.
        operator.switchMasterInstance(instanceName, tenant.getObCluster().getName(), tenant.getName(), force);

        // Check until current master binlog instance equals to instanceName.
        // With retryer to limit the waiting time
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(200))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        // Each attempt returns true once the switch is confirmed. A false result or an exception
        // from the status query causes another attempt. After 200 attempts the retryer gives up.
        try {
            retryer.call(() -> {
                Optional<ObTenantBinlogStatus> status =
                        operator.describeBinlogInstance(tenant.getObCluster().getName(), tenant.getName());
                if (status.isPresent()) {
                    log.info("Current master binlog instance of {}:{} is {}.", tenant.getObCluster().getName(),
                            tenant.getName(), status.get().getBinlogInstanceId());
                } else {
                    log.info("SQL show binlog status return nothing, just wait.");
                }
                // An absent status counts as not yet switched, and the instance id is compared
                // ignoring case.
                return status.isPresent()
                        && StringUtils.equalsIgnoreCase(status.get().getBinlogInstanceId(), instanceName);
            });
        } catch (RetryException | ExecutionException ex) {
            // Exhausted attempts and a failure inside the call end up as the same error, with the
            // instance name as its argument.
            log.info("Binlog instance {} failed to switch to new master instance, ", instanceName, ex);
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_FAILED_SWITCH_MASTER, instanceName);
        }
        log.info("Success to switch binlog instance {} to new master instance.", instanceName);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // A retry sends the switch request again before it polls, instead of only resuming the
        // wait.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        // Rollback is declared prohibited, which fits a rollback that leaves the context and the
        // master unchanged.
        return true;
    }

    @Override
    public void cancel() {

    }
}
