/*
 * Instance info update variant used when a tenant's binlog service is activated. After the shared
 * sync it marks the instances of the tenant's binlog service as CREATING, and when the context
 * carries a start time it writes that time as the binlog start position of each of those
 * instances. Both hooks find the service from the tenant id, fetching the DAO bean and the service
 * separately in each hook.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceInfo;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogInstanceInfoWhenActiveBinlogServiceTask extends UpdateBinlogInstanceInfoTask {

    @Override
    protected void correctStatus(Context ctx) {
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Optional<ObTenantBinlogServiceEntity> binlogService = binlogDaoManager.getTenantBinlogService(tenantId);
        // A missing service is only logged and the status correction is skipped, so the run still
        // goes on to the start SCN step.
        if (!binlogService.isPresent()) {
            log.info("Can not find tenant binlog service by tenant id, this should not happen usually.");
            return;
        }
        // Each instance of the service is set to CREATING regardless of its current status.
        binlogDaoManager.listBinlogInstancesByServiceId(binlogService.get().getId())
                .forEach(instance -> binlogDaoManager.updateBinlogInstanceStatus(instance.getId(),
                        TenantBinlogServiceStatus.CREATING));
    }

    @Override
    protected void updateBinlogInstancesStartScn(Long tenantId, String binlogStartScnDateTimeString) {
        // OffsetDateTime.parse expects ISO offset date-time text including a zone offset; any
        // other text throws DateTimeParseException and fails the run.
        OffsetDateTime binlogStartScnDateTime = OffsetDateTime.parse(binlogStartScnDateTimeString);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        ObTenantBinlogServiceEntity obTenantBinlogServiceEntity =
                binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        List<BinlogInstanceEntity> instances =
                binlogDaoManager.listBinlogInstancesByServiceId(obTenantBinlogServiceEntity.getId());
        for (BinlogInstanceEntity instance : instances) {
            // The existing info object is modified and written back whole, so its other fields
            // keep the values just read.
            BinlogInstanceInfo info = instance.getBinlogInstanceInfo();
            info.setBinlogStartPosition(binlogStartScnDateTime);
            binlogDaoManager.updateBinlogInstanceInfo(instance.getId(), info);
            log.info("Set start SCN {} for binlog instance {}", binlogStartScnDateTime, instance.getInstanceName());
        }
    }
}
