package com.veldevel.ocp.stats.gather.config;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.schedule.ScheduleResourceTemplateRegistry;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam.MultiTableResourceIdentifier;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamHelper;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Initializes schedule resource templates for TENANT and TABLE resource types.
 * Registers tenant compaction related templates to ScheduleResourceTemplateRegistry.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ScheduleTemplateInitializer {

    private final ScheduleResourceTemplateRegistry scheduleResourceTemplateRegistry;
    private final TenantDaoManager tenantDaoManager;
    private final ScheduleResourceParamHelper scheduleResourceParamHelper;

    /**
     * Runs once after injection, so all three templates and their validators are registered before
     * this bean is used.
     */
    @PostConstruct
    public void init() {
        // Register TenantCompactionTemplateFactory to TENANT resource type
        log.info("Registering tenant compaction related templates for TENANT resource type");
        // The template name is a plain string and the validator below is keyed by the same string,
        // so both must match exactly.
        scheduleResourceTemplateRegistry.register(ScheduleResourceType.TENANT, "TenantCompactionTemplateFactory");
        log.info("Successfully registered TenantCompactionTemplateFactory for TENANT resource type");

        // Register validator for TenantCompactionTemplateFactory
        log.info("Registering validator for TenantCompactionTemplateFactory");
        scheduleResourceTemplateRegistry.registerValidator("TenantCompactionTemplateFactory",
                this::validateTenantCompactionParam);
        log.info("Successfully registered validator for TenantCompactionTemplateFactory");

        // Register TenantCompactionAndStatsGather template to TENANT resource type for combined compaction and stats
        // gather
        scheduleResourceTemplateRegistry.register(ScheduleResourceType.TENANT,
                "TenantCompactionAndStatsGatherTemplateFactory");
        log.info("Successfully registered TenantCompactionAndStatsGatherTemplateFactory for TENANT resource type");

        // Register validator for TenantCompactionAndStatsGatherTemplateFactory
        log.info("Registering validator for TenantCompactionAndStatsGatherTemplateFactory");
        scheduleResourceTemplateRegistry.registerValidator("TenantCompactionAndStatsGatherTemplateFactory",
                this::validateTenantCompactionAndStatsGatherParam);
        log.info("Successfully registered validator for TenantCompactionAndStatsGatherTemplateFactory");

        // Register TableStatsGatherTemplateFactory to TABLE resource type
        log.info("Registering TableStatsGatherTemplateFactory for TABLE resource type");
        scheduleResourceTemplateRegistry.register(ScheduleResourceType.TABLE, "TableStatsGatherTemplateFactory");
        log.info("Successfully registered TableStatsGatherTemplateFactory for TABLE resource type");

        // Register validator for TableStatsGatherTemplateFactory
        log.info("Registering validator for TableStatsGatherTemplateFactory");
        scheduleResourceTemplateRegistry.registerValidator("TableStatsGatherTemplateFactory",
                this::validateTableStatsGatherParam);
        log.info("Successfully registered validator for TableStatsGatherTemplateFactory");
    }

    /**
     * Validator for Tenant Compaction Schedule Resource Parameters.
     * Check Tenant Role: only primary tenant.
     */
    private void validateTenantCompactionParam(ScheduleTaskParam scheduleTaskParam) {
        // A missing task or resource param passes without checks and throws nothing.
        if (scheduleTaskParam == null || scheduleTaskParam.getScheduleResourceParam() == null) {
            return;
        }

        // Params of any other type are not checked by this validator.
        if (!(scheduleTaskParam.getScheduleResourceParam() instanceof TenantScheduleResourceParam)) {
            return;
        }

        TenantScheduleResourceParam tenantParam =
                (TenantScheduleResourceParam) scheduleTaskParam.getScheduleResourceParam();

        // collect tenant ids => tenants
        List<Long> tenantIds = scheduleResourceParamHelper.collectTenantIds(tenantParam);
        // Version is checked before role, so a tenant failing both reports the version error.
        List<ObTenantEntity> tenants = tenantDaoManager.listTenants(tenantIds);

        // tenant compaction available only when all tenants cluster version ge 4.0.0.0
        doClusterVersionValidate(tenants, "4.0.0.0");

        // tenant compaction available only when all tenants are primary
        doTenantRoleValidate(tenants);
    }

    /**
     * Validator for Tenant Compaction and Stats Gather Schedule Resource Parameters.
     * Check Tenant Role: only primary tenant.
     */
    private void validateTenantCompactionAndStatsGatherParam(ScheduleTaskParam scheduleTaskParam) {
        if (scheduleTaskParam == null || scheduleTaskParam.getScheduleResourceParam() == null) {
            return;
        }

        if (!(scheduleTaskParam.getScheduleResourceParam() instanceof TenantScheduleResourceParam)) {
            return;
        }

        TenantScheduleResourceParam tenantParam =
                (TenantScheduleResourceParam) scheduleTaskParam.getScheduleResourceParam();

        // collect tenant ids => tenants
        List<Long> tenantIds = scheduleResourceParamHelper.collectTenantIds(tenantParam);
        List<ObTenantEntity> tenants = tenantDaoManager.listTenants(tenantIds);

        // tenant compaction and stats gather available only when all tenants cluster version ge the required min
        // version
        String requiredMinVersion =
                ObSdkUtils.versionBefore("4.0.0.0", "4.2.0.0") ? "4.2.0.0" : "4.0.0.0";
        doClusterVersionValidate(tenants, requiredMinVersion);

        // tenant compaction and stats gather available only when all tenants are primary
        doTenantRoleValidate(tenants);
    }

    /**
     * Validator for Table Stats Gather Schedule Resource Parameters.
     * Check Tenant Role: only primary tenant.
     * Check Cluster Version: tenants cluster version ge 4.2.0.0.
     */
    private void validateTableStatsGatherParam(ScheduleTaskParam scheduleTaskParam) {
        // A missing task or resource param passes without checks and throws nothing.
        if (scheduleTaskParam == null || scheduleTaskParam.getScheduleResourceParam() == null) {
            return;
        }

        // Only table params are checked; any other type passes.
        if (!(scheduleTaskParam.getScheduleResourceParam() instanceof TableScheduleResourceParam)) {
            return;
        }

        TableScheduleResourceParam tableParam =
                (TableScheduleResourceParam) scheduleTaskParam.getScheduleResourceParam();

        List<MultiTableResourceIdentifier> tables = tableParam.getTables();
        // A null or empty table list passes, since there are no tenants to check.
        if (CollectionUtils.isEmpty(tables)) {
            return;
        }

        // collect tenant ids => tenants
        Set<Long> tenantIds = tables.stream()
                .map(MultiTableResourceIdentifier::getTenantId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Null tenant ids are dropped and the set removes duplicates, so tables sharing a tenant
        // look it up once.
        List<ObTenantEntity> tenants = tenantDaoManager.listTenants(tenantIds);

        // stats gather available only when all tenants cluster version ge 4.2.0.0
        doClusterVersionValidate(tenants, "4.2.0.0");

        // stats gather available only when all tenants are primary
        doTenantRoleValidate(tenants);
    }

    /**
     * Checks each distinct cluster only once and stops at the first cluster that fails. For
     * example, three tenants on two clusters give two version checks. A null or empty tenant list
     * passes.
     */
    private void doClusterVersionValidate(Collection<ObTenantEntity> tenants, String requiredMinVersion) {

        if (CollectionUtils.isEmpty(tenants)) {
            return;
        }

        Set<Long> validatedClusterIds = new HashSet<>();

        for (ObTenantEntity tenantEntity : tenants) {
            // Each tenant must carry its cluster; a null cluster fails here with a
            // NullPointerException.
            Long clusterId = tenantEntity.getObCluster()
                    .getId();
            if (validatedClusterIds.contains(clusterId)) {
                continue;
            }
            ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), requiredMinVersion);
            // The id is recorded only after its check returns, so a failing cluster is never
            // marked as validated.
            validatedClusterIds.add(clusterId);
        }
    }

    /**
     * Collects every non-primary tenant before failing, so one error lists all of them as
     * "name:id", e.g. "t1:1001". A null or empty tenant list passes.
     */
    private void doTenantRoleValidate(Collection<ObTenantEntity> tenants) {

        if (CollectionUtils.isEmpty(tenants)) {
            return;
        }

        List<String> invalidTenantIds = tenants.stream()
                .filter(tenant -> !tenant.isPrimary())
                .map(tenant -> tenant.getName() + ":" + tenant.getId())
                .collect(Collectors.toList());

        // Passes only when no non-primary tenant was found; the offending list goes into the error
        // arguments.
        ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(invalidTenantIds),
                ErrorCodes.OB_TENANT_ROLE_ONLY_SUPPORT_PRIMARY, invalidTenantIds);
    }
}
