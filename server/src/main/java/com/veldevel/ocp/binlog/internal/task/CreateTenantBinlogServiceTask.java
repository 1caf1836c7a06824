/*
 * Turns on the binlog service for one tenant in a binlog cluster. When an instance count was
 * requested, it then waits until that many instances are listed. Inputs come from the task
 * context, including the cdcro credentials placed there by CreateClusterCdcroUserTask. Rollback
 * looks the tenant up again and drops its binlog only if instances exist.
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
import com.veldevel.ocp.binlogsdk.param.CreateTenantBinlogInput;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateTenantBinlogServiceTask implements Subtask {

    @Override
    public String getName() {
        return "Create tenant binlog service";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context c) {
        try {
            Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
            Long tenantId = c.getLong(ContextKey.TENANT_ID);
            String cdcroUsername = c.get(ContextKey.CLUSTER_CDCRO_USERNAME);
            String cdcroPassword = c.get(ContextKey.CLUSTER_CDCRO_PASSWORD);
            String instanceCountStr = c.get(ContextKey.BINLOG_INSTANCE_REPLICATE_COUNT);
            String startTimeStampStr = c.get(ContextKey.BINLOG_INSTANCE_START_SCN_TIMESTAMP);
            String binlogFileDiskLimitStr = c.get(ContextKey.BINLOG_FILE_DISK_LIMIT);
            String binlogFileReserveSecondsStr = c.get(ContextKey.BINLOG_FILE_RESERVE_HOURS);

            // Start timestamp and instance count are optional. An empty string becomes null, and
            // null is passed to the builder as is.
            Long startScnTimeStamp = StringUtils.isEmpty(startTimeStampStr) ? null :
                    Long.parseLong(startTimeStampStr);

            Integer instanceCount = StringUtils.isEmpty(instanceCountStr) ? null :
                    Integer.parseInt(instanceCountStr);
            // Reserve time and disk limit are parsed unconditionally, so both context entries must
            // hold numeric strings. A null or non-numeric value throws before the service is
            // created.
            CreateTenantBinlogInput input = CreateTenantBinlogInput.builder()
                    .username(cdcroUsername)
                    .password(cdcroPassword)
                    .instanceCount(instanceCount)
                    .startScn(startScnTimeStamp)
                    .binlogFileReserveSeconds(Long.valueOf(binlogFileReserveSecondsStr))
                    .binlogFileDiskSizeLimit(Long.valueOf(binlogFileDiskLimitStr))
                    .build();

            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            binlogOperationManager.createTenantBinlogService(tenantId, binlogClusterId, input);
            // The count check is skipped when no count was given, because there is no target to
            // compare against.
            if (instanceCount != null) {
                validateInstanceCount(binlogClusterId, tenantId, instanceCount);
            }
            log.info("create tenant binlog service success, tenantId={}", tenantId);
            return c;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Context rollback(Context c) {
        // Ids are read as raw strings and parsed here, so a missing entry makes the rollback fail
        // with a NumberFormatException.
        long binlogClusterId = Long.parseLong(c.get(ContextKey.BINLOG_CLUSTER_ID));
        long tenantId = Long.parseLong(c.get(ContextKey.TENANT_ID));
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        TenantService tenantService = BeanUtils.getBean(TenantService.class);
        Tenant tenant = tenantService.getTenant(tenantId);
        List<BinlogInstance> binlogInstances = binlogOperator.listInstancesForTenant(tenant.getClusterName(),
                tenant.getName());
        // Dropping only when instances are listed keeps rollback harmless if creation failed
        // before any instance appeared.
        if (!binlogInstances.isEmpty()) {
            binlogOperator.dropTenantBinlog(tenant.getClusterName(), tenant.getName());
            log.info("drop tenant binlog service, tenantId={}", tenantId);
        }
        return c;
    }

    @Override
    public void cancel() {}

    @SneakyThrows
    private void validateInstanceCount(Long binlogClusterId, Long tenantId, Integer expectedCount) {
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        TenantService tenantService = BeanUtils.getBean(TenantService.class);
        Tenant tenant = tenantService.getTenant(tenantId);
        String clusterName = tenant.getClusterName();
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException().withStopStrategy(StopStrategies.stopAfterAttempt(30))
                .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> {
                // Each attempt lists the instances again; the int size is compared with the
                // unboxed expected count.
                int actualCount = binlogOperator.listInstancesForTenant(clusterName, tenant.getName()).size();
                return actualCount == expectedCount;
            });
        } catch (RetryException e) {
            // After 30 attempts are used up, the retryer throws RetryException. This becomes the
            // BINLOG_TENANT_SERVICE_NOT_ACTIVE error, with the retry failure as its cause.
            log.error("Failed to enable Binlog service for tenantId={},failed to reach target instance count.",
                    tenantId);
            throw ExceptionUtils.newException(ErrorCodes.BINLOG_TENANT_SERVICE_NOT_ACTIVE, e);
        }
    }
}
