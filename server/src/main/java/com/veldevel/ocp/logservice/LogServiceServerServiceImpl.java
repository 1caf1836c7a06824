/*
 * Validates and launches batch operations on the servers of one log service cluster: adding new
 * servers, deleting, starting, stopping and restarting existing ones. Each public method loads the
 * cluster, checks its status and the requested servers, then writes transitional statuses to the
 * metadata store before any task runs. It then packs cluster and host identifiers, target statuses
 * and agent settings into a task Context and chains task steps into a Template that the task
 * manager runs. All checks and status writes happen before the single submit call at the end,
 * inside one Spring transaction, so a thrown exception rolls back the status changes already
 * written.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.logservice.param.AddLogServiceServerParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceServerParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.StartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.StopLogServiceServerParam;
import com.veldevel.ocp.logservice.task.AddLogServiceServerTask;
import com.veldevel.ocp.logservice.task.CleanLogServiceServerHostTask;
import com.veldevel.ocp.logservice.task.DeleteLogServiceServerFromClusterTask;
import com.veldevel.ocp.logservice.task.DeleteLogServiceServerMetaTask;
import com.veldevel.ocp.logservice.task.InstallLogServiceRpmTask;
import com.veldevel.ocp.logservice.task.PrepareAddLogServiceServerTask;
import com.veldevel.ocp.logservice.task.PrepareLogServiceDirectoriesTask;
import com.veldevel.ocp.logservice.task.PrepareOperateLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.PrepareOperateLogServiceServerTask;
import com.veldevel.ocp.logservice.task.ReserveLogServiceHostTask;
import com.veldevel.ocp.logservice.task.StartLogServiceWithArgumentsTask;
import com.veldevel.ocp.logservice.task.StopLogServiceServerTask;
import com.veldevel.ocp.logservice.task.SyncLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceClusterStatusTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceServerStatusTask;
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state of its own; the three injected collaborators supply metadata access,
 * package lookup and task submission, and every public method follows the same validate, mark,
 * build-context, build-template, submit sequence.
 */
@Slf4j
@Service
public class LogServiceServerServiceImpl implements LogServiceServerService {

    /**
     * Consulted only by buildZoneMixedArchRpm to list install packages that match the cluster
     * version.
     */
    @Autowired
    private SoftwarePackageService softwarePackageService;
    /**
     * Source of cluster and server entities and the target of every status write made before a
     * task is submitted.
     */
    @Autowired
    private LogServiceDaoManager logServiceDaoManager;
    /**
     * Receives the finished template and context from each public method and returns the
     * TaskInstance the caller sees.
     */
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Adds servers zone by zone to a RUNNING cluster: the new server rows are saved first so their
     * ids and host ids can seed the task, and each zone is matched to an install package for its
     * operating system and architecture.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance batchAddServer(Long clusterId, AddLogServiceServerParam param) {
        // The zone count is read from the parameter here, so the zones list is dereferenced before
        // any other check runs.
        log.info("Begin to batch add server, clusterId={}, zoneCount={}", clusterId, param.getZones().size());
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // clusterStatus is RUNNING
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());
        // The cluster is marked OPERATING only after the RUNNING check passes; the context later
        // asks the tasks to return it to RUNNING.
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // save new server meta
        List<LogServiceServerEntity> newServers = logServiceDaoManager.saveAddServerMeta(clusterId, param);
        // Host ids keep the same order as newServers, so HOST_IDS and LOG_SERVICE_SERVER_IDS line
        // up position by position.
        List<Long> hostIds = newServers.stream().map(LogServiceServerEntity::getHostId).collect(Collectors.toList());
        List<Long> newServerIds = newServers.stream().map(LogServiceServerEntity::getId).toList();
        // get rpm
        Map<String, SoftwarePackageMeta> softwarePackageMetaMap = buildZoneMixedArchRpm(
                param, cluster.getVersion(), cluster.getZones());
        // Reduces each matched package to its file name, keyed by zone name; for example a zone
        // "z1" matched to a package whose file name is "a.rpm" yields {"z1":"a.rpm"}, which is
        // stored as JSON below.
        Map<String, String> mixedRpm = softwarePackageMetaMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getFileName()));
        // build context
        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putLongList(ContextKey.HOST_IDS, hostIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, newServerIds);
        // Tasks read the per-zone package choice from this JSON string rather than from the
        // package metadata objects.
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(mixedRpm));
        // status
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        // Both the cluster and the new servers are meant to end up RUNNING once the final status
        // tasks run.
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        // agent
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        // Service type, name and host scope are written for the agent steps that refresh
        // configuration and activate the agent module on each host.
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        // Cluster preparation, server preparation and host reservation run once; the following
        // steps are fanned out over HOST_IDS with a WaitNode after each, so the install,
        // directory, start, register, readiness and agent steps form a fixed sequence that ends
        // with status updates and cluster sync.
        Template template = new TemplateBuilder().name("Batch add log service server")
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new PrepareAddLogServiceServerTask())
                .andThen(new ReserveLogServiceHostTask())
                .andThen(new InstallLogServiceRpmTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new PrepareLogServiceDirectoriesTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new AddLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceServerStatusTask())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        // Submission is the last step so that any earlier validation or package lookup failure
        // leaves nothing queued and lets the transaction roll back the status and meta writes.
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Removes servers from a RUNNING cluster; unlike start, stop and restart, it does not check
     * the servers' own statuses before marking the cluster OPERATING.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance batchDeleteServer(Long clusterId, DeleteLogServiceServerParam param) {
        log.info("Begin to batch delete server, clusterId={}, serverIds={}", clusterId, param.getServerIds());
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // clusterStatus is RUNNING
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());
        // Membership is checked before the cluster status write, so a foreign server id fails the
        // call while the cluster is still RUNNING.
        validateServersBelongToCluster(cluster, param.getServerIds());
        // Unlike the start, stop and restart methods, no transitional status is written to the
        // servers themselves here.
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // host id
        List<String> hostIds = param.getServerIds().stream()
                .map(serverId -> logServiceDaoManager.nullSafeGetServerById(serverId))
                .map(server -> String.valueOf(server.getHostId()))
                .collect(Collectors.toList());
        List<String> serverIds = param.getServerIds().stream()
                .map(String::valueOf).collect(Collectors.toList());
        // build context
        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        // Server ids go under SERVER_IDS as strings here, whereas the add, start, stop and restart
        // methods use LOG_SERVICE_SERVER_IDS as a Long list.
        context.putList(ContextKey.SERVER_IDS, serverIds);
        // config for stop,clean,unreserve
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        // The service name comes from cluster.serviceName() here, while the other methods put
        // cluster.getName() under the same key.
        context.put(ContextKey.SERVICE_NAME, cluster.serviceName());
        // The cluster version is added only for deletion, alongside service type and name, for the
        // stop, clean and unreserve steps.
        context.put(ContextKey.SERVICE_VERSION, cluster.getVersion());
        // status
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        // Steps run in the reverse of add: the agent module is deactivated first, then the process
        // is stopped, removed from the cluster, cleaned from the host, the host unreserved and
        // agent config cleared, before the meta rows are deleted and the cluster status and sync
        // run.
        Template template = new TemplateBuilder().name("Batch delete log service server")
                .andThen(new PrepareOperateLogServiceClusterTask())
                .andThen(new WaitNode()).andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode()).andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode()).andThen(new DeleteLogServiceServerFromClusterTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode()).andThen(new CleanLogServiceServerHostTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode()).andThen(new UnReserveHostTask())
                .andThen(new WaitNode()).andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode()).andThen(new DeleteLogServiceServerMetaTask())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Starts stopped servers; the cluster only has to allow manual operation rather than be
     * RUNNING, and every requested server must currently be STOPPED.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance batchStartServer(Long clusterId, StartLogServiceServerParam param) {
        List<Long> serverIds = param.getServerIds();
        log.info("Begin to batch start server, clusterId={}, serverIds={}", clusterId, serverIds);
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // clusterStatus for manual operate
        ExceptionUtils.require(cluster.getStatus().canManualOperate(),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());
        // An empty or null id list is rejected before any lookup.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(serverIds), "serverIds to start");
        validateServersBelongToCluster(cluster, serverIds);
        // serverStatus STOPPED
        List<LogServiceServerEntity> servers = logServiceDaoManager.nullSafeGetServers(serverIds);
        // Collects ids of servers that are not STOPPED; for requested ids [1, 2] where server 2 is
        // RUNNING, the list is [2] and the check below fails, naming those ids and the required
        // status.
        List<Long> nonStoppedIds = servers.stream()
                .filter(s -> !LogServiceServerStatus.STOPPED.equals(s.getStatus()))
                .map(LogServiceServerEntity::getId)
                .toList();
        ExceptionUtils.require(nonStoppedIds.isEmpty(),
                ErrorCodes.LOG_SERVICE_SERVER_STATUS_NOT_ALLOWED,
                nonStoppedIds, LogServiceServerStatus.STOPPED);
        // Host ids are strings in the same order as the loaded servers.
        List<String> hostIds = servers.stream().map(server -> String.valueOf(server.getHostId()))
                .collect(Collectors.toList());
        // status update
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // Servers are marked STARTING only after every check has passed, so a rejected request
        // leaves both server and cluster statuses unchanged.
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.STARTING);
        // build context
        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, serverIds);
        // status
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        // If the task fails, STOPPED is the status the servers are meant to return to, matching
        // the status required on entry.
        context.put(ContextKey.ROLLBACK_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.STOPPED.getValue());
        // agent
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());
        // No host reservation or package install is needed: the servers start with their
        // arguments, readiness is awaited, and the agent module is activated before the cluster
        // status is updated, then the server status, then the cluster sync.
        Template template = new TemplateBuilder().name("Batch start log service server")
                .andThen(new PrepareOperateLogServiceServerTask())
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new UpdateLogServiceServerStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Stops servers that are RUNNING or UNAVAILABLE in a cluster that allows manual operation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance batchStopServer(Long clusterId, StopLogServiceServerParam param) {
        List<Long> serverIds = param.getServerIds();
        log.info("Begin to batch stop server, clusterId={}, serverIds={}", clusterId, serverIds);
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // clusterStatus for manual operate
        ExceptionUtils.require(cluster.getStatus().canManualOperate(),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());
        // An empty or null id list is rejected before any lookup.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(serverIds), "serverIds to stop");
        validateServersBelongToCluster(cluster, serverIds);
        // serverStatus RUNNING/UNAVAILABLE
        List<LogServiceServerEntity> servers = logServiceDaoManager.nullSafeGetServers(serverIds);
        // For requested ids [3, 4] where server 4 is STOPPED, this yields [4] and the request
        // fails; servers in both RUNNING and UNAVAILABLE pass.
        List<Long> nonStoppableIds = servers.stream()
                .filter(s -> !LogServiceServerStatus.RUNNING.equals(s.getStatus()) && !LogServiceServerStatus.UNAVAILABLE.equals(s.getStatus()))
                .map(LogServiceServerEntity::getId)
                .toList();
        ExceptionUtils.require(nonStoppableIds.isEmpty(),
                ErrorCodes.LOG_SERVICE_SERVER_STATUS_NOT_ALLOWED,
                nonStoppableIds, LogServiceServerStatus.RUNNING + "/" + LogServiceServerStatus.UNAVAILABLE);
        List<String> hostIds = servers.stream().map(server -> String.valueOf(server.getHostId()))
                .collect(Collectors.toList());
        // status update
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // Servers are marked STOPPING before the task starts; the tasks are told to finish at
        // STOPPED or fall back to RUNNING.
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.STOPPING);
        // build context
        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, serverIds);
        // status
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.STOPPED.getValue());
        // RUNNING is given as the rollback status even when a server entered the call as
        // UNAVAILABLE.
        context.put(ContextKey.ROLLBACK_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        // agent
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        // The agent module is deactivated on each host before the process is stopped.
        Template template = new TemplateBuilder().name("Batch stop log service server")
                .andThen(new PrepareOperateLogServiceServerTask())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new UpdateLogServiceServerStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Restarts RUNNING or UNAVAILABLE servers using the same entry checks as stop, but the task
     * stops and then starts each server.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance batchRestartServer(Long clusterId, RestartLogServiceServerParam param) {
        List<Long> serverIds = param.getServerIds();
        log.info("Begin to batch restart server, clusterId={}, serverIds={}", clusterId, serverIds);
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        // clusterStatus for manual operate
        ExceptionUtils.require(cluster.getStatus().canManualOperate(),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());
        // An empty or null id list is rejected before any lookup.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(serverIds), "serverIds to restart");
        validateServersBelongToCluster(cluster, serverIds);
        // serverStatus RUNNING/UNAVAILABLE
        List<LogServiceServerEntity> servers = logServiceDaoManager.nullSafeGetServers(serverIds);
        // Same filter as stop: any requested server outside RUNNING and UNAVAILABLE ends the call
        // with its id listed in the error.
        List<Long> nonRestartableIds = servers.stream()
                .filter(s -> !LogServiceServerStatus.RUNNING.equals(s.getStatus()) && !LogServiceServerStatus.UNAVAILABLE.equals(s.getStatus()))
                .map(LogServiceServerEntity::getId)
                .toList();
        ExceptionUtils.require(nonRestartableIds.isEmpty(),
                ErrorCodes.LOG_SERVICE_SERVER_STATUS_NOT_ALLOWED,
                nonRestartableIds, LogServiceServerStatus.RUNNING + "/" + LogServiceServerStatus.UNAVAILABLE);
        List<String> hostIds = servers.stream().map(server -> String.valueOf(server.getHostId()))
                .collect(Collectors.toList());
        // status update
        logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.OPERATING);
        // Servers are marked RESTARTING for the duration of the task.
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.RESTARTING);
        // build context
        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, serverIds);
        // status
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        // Target and rollback statuses are both RUNNING, so a failed restart still asks the tasks
        // to report the servers as RUNNING.
        context.put(ContextKey.ROLLBACK_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        // agent
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        // The host steps combine stop and start: agent deactivation, stop, start with arguments,
        // readiness wait and agent reactivation, then cluster status, server status and sync.
        Template template = new TemplateBuilder().name("Batch restart log service server")
                .andThen(new PrepareOperateLogServiceServerTask())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateLogServiceClusterStatusTask())
                .andThen(new UpdateLogServiceServerStatusTask())
                .andThen(new SyncLogServiceClusterTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Rejects any id that is not a server in one of the cluster's zones; an empty id list passes,
     * which is why callers that need servers check emptiness themselves.
     */
    private void validateServersBelongToCluster(LogServiceClusterEntity cluster, List<Long> serverIds) {
        // Flattens every zone's servers into one set of ids for constant-time membership checks.
        Set<Long> clusterServerIds = cluster.getZones().stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(LogServiceServerEntity::getId)
                .collect(Collectors.toSet());
        // distinct lets each foreign id appear once in the error; for request [5, 5, 9] against a
        // cluster holding {5}, the result is [9].
        List<Long> illegalServerIds = serverIds.stream()
                .distinct()
                .filter(id -> !clusterServerIds.contains(id))
                .toList();
        ExceptionUtils.require(illegalServerIds.isEmpty(),
                ErrorCodes.LOG_SERVICE_SERVER_NOT_IN_CLUSTER,
                illegalServerIds, cluster.getId());
    }

    /**
     * Picks, for each zone named in the request, the install package that matches the zone's
     * operating system and architecture among packages for the cluster's exact version and build;
     * it fails on the first zone that is unknown or has no matching package.
     */
    private Map<String, SoftwarePackageMeta> buildZoneMixedArchRpm(AddLogServiceServerParam param,
            String fullVersion, List<LogServiceZoneEntity> zoneList) {
        // The full cluster version is parsed once to split it into the short version and build
        // number used in the package query.
        ObVersion version = new ObVersion(fullVersion);
        // Only the version/buildNumber rows required
        List<SoftwarePackageMeta> softwarePackageMetas = softwarePackageService.listPackage(
                FileType.LOG_SERVICE_INSTALL_PACKAGE,
                "oblogservice", version.getShortVersion(), String.valueOf(version.getBuildNumber()));
        // Packages are keyed by operatingSystem + "." + architecture; when two packages share a
        // key, the one listed first is kept.
        Map<String, SoftwarePackageMeta> rpmByOsAndArch = softwarePackageMetas.stream()
                // key by os.arch, keeping the first package on duplicates
                .collect(Collectors.toMap(
                        meta -> meta.getOperatingSystem() + "." + meta.getArchitecture(),
                        meta -> meta,
                        (first, second) -> first));
        // Pre-build zoneName -> LogServiceZoneEntity mapping for O(1) lookup
        Map<String, LogServiceZoneEntity> zoneNameToEntityMap = zoneList.stream()
                .collect(Collectors.toMap(LogServiceZoneEntity::getName, Function.identity(), (first, second) -> first));

        // Keyed by zone name from the request, so a zone requested twice is simply written again
        // with the same package.
        Map<String, SoftwarePackageMeta> zone2Rpm = new HashMap<>();
        for (AddLogServiceServerParam.ZoneServerSpec zoneServerSpec : param.getZones()) {
            String zoneName = zoneServerSpec.getZoneName();
            LogServiceZoneEntity zone = zoneNameToEntityMap.get(zoneName);
            // A requested zone absent from the cluster ends the whole add before any task is
            // built.
            ExceptionUtils.require(zone != null, ErrorCodes.LOG_SERVICE_ZONE_NOT_FOUND, zoneName);
            // The key uses the zone's packageOperatingSystem, while package keys use the package's
            // operatingSystem, so both must hold the same value for a match.
            String rpmKey = zone.getPackageOperatingSystem() + "." + zone.getArchitecture();
            SoftwarePackageMeta rpm = rpmByOsAndArch.get(rpmKey);
            // Fails with the product name and the unmatched os.arch key when no package of this
            // version exists for that combination.
            ExceptionUtils.require(rpm != null, ErrorCodes.FILE_META_NOT_FOUND,
                    "oblogservice", rpmKey);
            zone2Rpm.put(zoneName, rpm);
            log.info("Matched log service rpm, zoneName={}, packageOperatingSystem={}, architecture={}, rpmName={}",
                    zoneName, zone.getPackageOperatingSystem(), zone.getArchitecture(), rpm.getFileName());
        }
        // Every entry here has passed both checks, so callers can read a file name from each value
        // without null checks.
        return zone2Rpm;
    }
}
