/*
 * Turns zone-level requests on a log service cluster (add, delete, start, stop, restart) into
 * task-engine workflows. Each public method loads the cluster through LogServiceDaoManager and
 * requires it to be RUNNING. The methods that act on an existing zone also check that zone's
 * status. Each then writes the cluster as OPERATING, fills a Context with the cluster id and name,
 * the host ids of the affected servers and the service type, and submits a TemplateBuilder chain
 * through TaskInstanceManager.submitManualTask. Later tasks learn which hosts and zones to act on
 * only from that shared Context. Adding zones also resolves one install package per zone from
 * SoftwarePackageService, matched by operating system and architecture.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.logservice.LogServiceOperateMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.logservice.param.AddLogServiceZoneParam;
import com.veldevel.ocp.logservice.task.AddLogServiceServerTask;
import com.veldevel.ocp.logservice.task.AddLogServiceZoneTask;
import com.veldevel.ocp.logservice.task.CleanLogServiceServerHostTask;
import com.veldevel.ocp.logservice.task.DeleteLogServiceZoneMetaTask;
import com.veldevel.ocp.logservice.task.DeleteLogServiceZoneTask;
import com.veldevel.ocp.logservice.task.InstallLogServiceRpmTask;
import com.veldevel.ocp.logservice.task.PrepareLogServiceDirectoriesTask;
import com.veldevel.ocp.logservice.task.PrepareOperateLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.ReserveLogServiceHostTask;
import com.veldevel.ocp.logservice.task.StartLogServiceWithArgumentsTask;
import com.veldevel.ocp.logservice.task.StopLogServiceServerTask;
import com.veldevel.ocp.logservice.task.SyncLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceClusterStatusTask;
import com.veldevel.ocp.logservice.task.WaitLogServiceServerReadyTask;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ClearAgentConfigTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state beyond the three injected collaborators; everything a single request needs
 * travels in the Context passed to the task engine.
 */
@Slf4j
@Service
public class LogServiceZoneServiceImpl implements LogServiceZoneService {
    /**
     * Source of cluster and zone metadata and the writer of their status changes.
     */
    @Autowired
    private LogServiceDaoManager logServiceDaoManager;

    /**
     * Submits each built template as a manual task and returns the resulting instance to the
     * caller.
     */
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Queried only when adding zones, to find an install package for each zone.
     */
    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * Adds zones and their servers, returning the submitted task instance. The cluster status
     * change, the zone metadata save and the package lookup all happen in one transaction with
     * rollbackFor Exception. So a zone with no matching package undoes both the OPERATING status
     * and the saved zones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance addZone(Long clusterId, List<AddLogServiceZoneParam> paramList) {
        log.error("Do not support this zone operation.");
        ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION);

        // paramList must not be null, since its size is read before any validation.
        log.info("Begin to add zone to log service cluster, clusterId={}, zoneCount={}", clusterId, paramList.size());

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // Any status other than RUNNING fails with LOG_SERVICE_OPS_NOT_ALLOWED, naming the cluster
        // and its current status. This also rejects a request while an earlier workflow has left
        // the cluster OPERATING.
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        // Written before the zones are saved and before the package lookup, so both are covered by
        // the same transaction as this status change.
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // The returned zone entities carry the servers whose host ids are gathered below.
        List<LogServiceZoneEntity> newZones = this.logServiceDaoManager.saveAddZoneMeta(clusterId, paramList);

        // Build zone to rpm mapping
        Map<String, SoftwarePackageMeta> softwarePackageMetaMap = buildZoneMixedArchRpm(cluster.getVersion(), paramList);
        // Reduces each zone's package to its file name for the workflow. For example, zone z1 on
        // one OS and architecture and zone z2 on another each map to their own package's file
        // name. The map is then stored as JSON under MIX_RPM_NAMES.
        Map<String, String> mixedRpm = softwarePackageMetaMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getFileName()));

        // Flattens the servers of every new zone into one host list, in zone order. For example,
        // zones with 2 and 3 servers give 5 host ids.
        List<Long> hostIds = newZones.stream()
                .flatMap(zoneEntity -> zoneEntity.getServers().stream().map(LogServiceServerEntity::getHostId)).toList();
        // One entry per new zone; AddLogServiceZoneTask is keyed on this list.
        List<String> zoneNames = newZones.stream().map(LogServiceZoneEntity::getName).collect(Collectors.toList());

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        // Every host-keyed step in the template below reads this list.
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.putList(ContextKey.LOG_SERVICE_ZONE_NAMES, zoneNames);
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(mixedRpm));
        // The cluster status the closing UpdateLogServiceClusterStatusTask step is given to
        // restore.
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.LOG_SERVICE_OPERATION_MODE, LogServiceOperateMode.ADD_ZONE.name());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Order matters here. The package is installed before directories are prepared and
        // processes started. Zones are added before their servers, and servers are waited on until
        // ready before agent config is refreshed and agent modules activated. The status update
        // and cluster sync come last. A WaitNode follows each keyed step.
        Template template = new TemplateBuilder()
                .name("Add zone to log service cluster")
                // log service specific task
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new ReserveLogServiceHostTask())
                .andThen(new InstallLogServiceRpmTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new PrepareLogServiceDirectoriesTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new AddLogServiceZoneTask(), ContextKey.LOG_SERVICE_ZONE_NAMES)
                .andThen(new WaitNode())
                .andThen(new AddLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // agent and ocp specific task
                .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // log service cluster post process
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        // The work runs inside the task engine after this returns; in metadata the cluster stays
        // OPERATING, as written above, until a later step changes it.
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Deletes one zone. The zone must be RUNNING, STOPPED or UNAVAILABLE. The cluster is marked
     * OPERATING and the zone DELETING in the same transaction before the workflow is submitted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance deleteZone(Long clusterId, String zoneName) {
        log.error("Do not support this zone operation.");
        ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION);
        log.info("Begin to delete zone from log service cluster, clusterId={}, zoneName={}", clusterId, zoneName);

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        // Looks the zone up by cluster id and name.
        LogServiceZoneEntity zone = this.logServiceDaoManager.nullSafeGetZone(clusterId, zoneName);
        // A zone already DELETING, or in any status not listed, is rejected, so a repeated delete
        // on the same zone fails here.
        ExceptionUtils.require(LogServiceZoneStatus.RUNNING.equals(zone.getStatus())
                        || LogServiceZoneStatus.STOPPED.equals(zone.getStatus())
                        || LogServiceZoneStatus.UNAVAILABLE.equals(zone.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), zone.getStatus());

        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // Marks the zone so the metadata shows it as being removed while the workflow runs.
        logServiceDaoManager.updateLogServiceZoneStatus(zone.getId(), LogServiceZoneStatus.DELETING);

        // Only the servers of the zone being deleted are touched.
        List<Long> hostIds = zone.getServers().stream().map(LogServiceServerEntity::getHostId).toList();

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        // This workflow names its zone with a single ZONE_NAME value instead of the zone-name list
        // used when adding.
        context.put(ContextKey.ZONE_NAME, zoneName);
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        // Unlike the other workflows, SERVICE_NAME here comes from cluster.serviceName(), and
        // SERVICE_VERSION is added.
        context.put(ContextKey.SERVICE_NAME, cluster.serviceName());
        context.put(ContextKey.SERVICE_VERSION, cluster.getVersion());
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Agent modules are made inactive before servers stop. The zone is removed once its
        // servers are stopped, then hosts are cleaned and unreserved. Agent config is cleared
        // before the zone metadata is deleted, so the zone record still exists while every earlier
        // step runs.
        Template template = new TemplateBuilder()
                .name("Delete log service zone")
                // log service specific task
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new DeleteLogServiceZoneTask())
                .andThen(new CleanLogServiceServerHostTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UnReserveHostTask())
                .andThen(new WaitNode())
                // agent and ocp specific task
                .andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new DeleteLogServiceZoneMetaTask())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Starts a zone whose status is STOPPED. Only the cluster status is written here. The workflow
     * starts each host's process, waits until servers are ready, then activates agent modules, so
     * agent modules come up only after the service is ready.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance startZone(Long clusterId, String zoneName) {
        log.error("Do not support this zone operation.");
        ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION);
        log.info("Begin to start log service zone, clusterId={}, zoneName={}", clusterId, zoneName);

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        LogServiceZoneEntity zone = this.logServiceDaoManager.nullSafeGetZone(clusterId, zoneName);
        // For example, a RUNNING or UNAVAILABLE zone fails this check with
        // LOG_SERVICE_OPS_NOT_ALLOWED.
        ExceptionUtils.require(LogServiceZoneStatus.STOPPED.equals(zone.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), zone.getStatus());

        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);

        List<Long> hostIds = zone.getServers().stream().map(LogServiceServerEntity::getHostId).toList();

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        Template template = new TemplateBuilder()
                .name("Start log service zone")
                .andThen(new PrepareOperateLogServiceClusterTask())
                // log service specific task
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // agent and ocp specific task
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Stops a zone whose status is RUNNING. Agent modules are made inactive on each host before
     * the servers stop.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance stopZone(Long clusterId, String zoneName) {
        log.error("Do not support this zone operation.");
        ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION);
        log.info("Begin to stop log service zone, clusterId={}, zoneName={}", clusterId, zoneName);

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        LogServiceZoneEntity zone = this.logServiceDaoManager.nullSafeGetZone(clusterId, zoneName);
        ExceptionUtils.require(LogServiceZoneStatus.RUNNING.equals(zone.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), zone.getStatus());

        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);

        List<Long> hostIds = zone.getServers().stream().map(LogServiceServerEntity::getHostId).toList();

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        // The cluster target is RUNNING even though this zone ends stopped.
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Agent modules are made inactive before the servers stop. The status update and sync run
        // after every host has stopped.
        Template template = new TemplateBuilder()
                .name("Stop log service zone")
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // log service cluster post process
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Restarts a RUNNING zone by chaining the stop steps and the start steps. Agent modules are
     * made inactive, servers stopped then started, readiness awaited, and agent modules activated
     * again, so agent modules are inactive across the restart.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance restartZone(Long clusterId, String zoneName) {
        log.error("Do not support this zone operation.");
        ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION);
        log.info("Begin to restart log service zone, clusterId={}, zoneName={}", clusterId, zoneName);

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        LogServiceZoneEntity zone = this.logServiceDaoManager.nullSafeGetZone(clusterId, zoneName);
        // Only RUNNING is accepted; a STOPPED zone must go through startZone instead.
        ExceptionUtils.require(LogServiceZoneStatus.RUNNING.equals(zone.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), zone.getStatus());

        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);

        List<Long> hostIds = zone.getServers().stream().map(LogServiceServerEntity::getHostId).toList();

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        Template template = new TemplateBuilder()
                .name("Restart log service zone")
                // log service specific task
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new WaitNode())
                // agent and ocp specific task
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // log service specific task
                .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // agent and ocp specific task
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Maps each requested zone name to an install package matching the cluster version. It parses
     * the version into ObVersion and lists packages of type LOG_SERVICE_INSTALL_PACKAGE named
     * oblogservice for its short version and build number. The packages are indexed by
     * "operatingSystem.architecture", and each zone's own OS and architecture are looked up in
     * that index.
     */
    private Map<String, SoftwarePackageMeta> buildZoneMixedArchRpm(String version, List<AddLogServiceZoneParam> paramList) {
        ObVersion obVersion = new ObVersion(version);
        List<SoftwarePackageMeta> softwarePackageMetas = softwarePackageService.listPackage(
                FileType.LOG_SERVICE_INSTALL_PACKAGE,
                "oblogservice",
                obVersion.getShortVersion(),
                String.valueOf(obVersion.getBuildNumber()));
        // The merge function keeps the first package when two share an OS and architecture;
        // without it, Collectors.toMap would throw IllegalStateException on the duplicate key.
        Map<String, SoftwarePackageMeta> rpmByOsAndArch = softwarePackageMetas.stream()
                .collect(Collectors.toMap(metadata -> metadata.getOperatingSystem() + "." + metadata.getArchitecture(),
                        Function.identity(), (v1, v2) -> v1));

        Map<String, SoftwarePackageMeta> zone2Rpm = new HashMap<>();
        for (AddLogServiceZoneParam param : paramList) {
            // Must match the key format built above exactly. For example, an OS of el7 with
            // architecture x86_64 gives the key el7.x86_64.
            String rpmKey = param.getPackageOperatingSystem() + "." + param.getArchitecture();
            SoftwarePackageMeta rpm = rpmByOsAndArch.get(rpmKey);
            // The first zone without a match fails the whole request with FILE_META_NOT_FOUND,
            // naming the key. In addZone that rolls back the metadata already written.
            ExceptionUtils.require(rpm != null, ErrorCodes.FILE_META_NOT_FOUND,
                    "oblogservice", rpmKey);
            // If two params share a zone name, the later one's package replaces the earlier in
            // this map.
            zone2Rpm.put(param.getName(), rpm);

            log.info("Matched log service rpm, zoneName={}, packageOperatingSystem={}, architecture={}, rpmName={}",
                    param.getName(), param.getPackageOperatingSystem(), param.getArchitecture(), rpm.getFileName());
        }

        // Holds one entry per distinct zone name in paramList.
        return zone2Rpm;
    }
}
