/*
 * Turns binlog cluster requests into runnable task flows. Create, delete, start, stop, restart and
 * upgrade each follow the same order: check the stored cluster, server, tenant-service and
 * instance statuses, write a transitional status to the metadata store, fill a task Context with
 * cluster, server and host ids, then chain task nodes with TemplateBuilder and submit the result
 * through TaskInstanceManager. Each public operation runs in one Spring transaction that rolls
 * back on any exception. The status and metadata writes made before submission are therefore
 * undone if validation or submission throws.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogClusterOperationService;
import com.veldevel.ocp.binlog.internal.task.CheckBinlogDepsTask;
import com.veldevel.ocp.binlog.internal.task.CleanBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.CleanBinlogUpgradeRpm;
import com.veldevel.ocp.binlog.internal.task.CreateBinlogClusterMetadbTask;
import com.veldevel.ocp.binlog.internal.task.DeleteBinlogClusterInfoTask;
import com.veldevel.ocp.binlog.internal.task.DeleteBinlogClusterMetadbTask;
import com.veldevel.ocp.binlog.internal.task.DeployBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.InstallBinlogRpmTask;
import com.veldevel.ocp.binlog.internal.task.InstallUpgradedBinlogRpmTask;
import com.veldevel.ocp.binlog.internal.task.PrepareCreateBinlogClusterTask;
import com.veldevel.ocp.binlog.internal.task.PrepareRestartBinlogClusterTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStartBinlogClusterTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStopBinlogClusterTask;
import com.veldevel.ocp.binlog.internal.task.PrepareUpgradeBinlogClusterTask;
import com.veldevel.ocp.binlog.internal.task.RecordBinlogInstanceNameTask;
import com.veldevel.ocp.binlog.internal.task.RestartBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.RestartBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.SetBinlogClusterParametersTask;
import com.veldevel.ocp.binlog.internal.task.StartBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.StopBinlogInstanceProcessTask;
import com.veldevel.ocp.binlog.internal.task.StopBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.SyncBinlogClusterInfoTask;
import com.veldevel.ocp.binlog.internal.task.UpdateAllInstancesStatusOfBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogClusterStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogMetaTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogServerStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateTenantBinlogServiceStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpgradeBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.WaitBinlogServerAccessibleTask;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.info.OcpRestrictions;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.service.precheck.dao.PreCheckContextDaoManager;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Stateless Spring service. Every call reads the cluster afresh through BinlogDaoManager, and the
 * injected collaborators are the only fields. That makes the status checks at the start of each
 * operation the guard against two conflicting operations on one cluster.
 */
@Slf4j
@Service
public class BinlogClusterOperationServiceImpl implements BinlogClusterOperationService {

    /**
     * Injected as the concrete implementation, not an interface, because buildMetadbInfo is called
     * on it when a create request is saved.
     */
    @Autowired
    private BinlogClusterServiceImpl binlogClusterService;

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private HostService hostService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * Decides whether a given rpm file name may be used to install binlog on this deployment; only
     * validateRpmEdition calls it.
     */
    @Autowired
    private OcpRestrictions ocpRestrictions;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    @Autowired
    private OrganizationResourceManager organizationResourceManager;

    /**
     * Links a precheck run to the task that follows it; used only when a create request carries a
     * check id.
     */
    @Autowired
    private PreCheckContextDaoManager preCheckContextDaoManager;

    /**
     * Saves the cluster and its servers in CREATING status, reserves the hosts, then submits the
     * create flow and returns the submitted task instance. The flow ends with status updates,
     * agent refresh, cluster info sync and agent module activation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance createBinlogCluster(CreateBinlogClusterRequest request) {
        // The rpm check runs first, so nothing is saved or reserved for an rpm this deployment
        // does not accept.
        validateRpmEdition(request.getRpmName());
        // Uniqueness is checked in memory against the names of every stored cluster. Names are
        // matched exactly, so "b1" and "B1" count as different.
        List<BinlogClusterEntity> binlogClusterEntities = binlogDaoManager.listAllClusters();
        Set<String> binlogClusterNames = binlogClusterEntities.stream()
                .map(BinlogClusterEntity::getName).collect(Collectors.toSet());
        ExceptionUtils.require(!binlogClusterNames.contains(request.getName()),
                ErrorCodes.BINLOG_CLUSTER_NAME_ALREADY_EXISTS,
                request.getName());
        // Must run before buildBinlogClusterContext: the context needs the generated cluster id
        // and the server entities that saveToMeta attaches to the returned entity.
        BinlogClusterEntity entity = saveToMeta(request);
        // Reservation takes host ids straight from the request, not from the saved servers, so it
        // covers the same hosts that saveToMeta looked up.
        reserveHosts(request);
        Context context = new Context();
        // The helper writes the cluster id as a Long and the service type as the enum name. The
        // lines below put both keys again, as a string id and as getValue().
        buildBinlogClusterContext(context, entity);
        // Reads the attributes from the saved entity, i.e. the ones
        // BinlogInstallAttributesHelper.getAttributes built from the request in saveToMeta.
        BinlogInstallAttributesHelper.buildContext(context, entity.getInstallAttributes());
        context.put(ContextKey.RPM_NAME, request.getRpmName());
        // Startup parameters travel as one JSON string, because the context here only takes string
        // or list values.
        context.put(ContextKey.BINLOG_CLUSTER_STARTUP_PARAMETERS,
                JsonUtils.toJsonString(request.getStartupParameters()));
        // Overwrites the SERVICE_TYPE that buildBinlogClusterContext set from
        // HostServiceType.name() with the getValue() form used by the other operations.
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, request.getName());
        // Written again as a string, after the helper stored the raw id under the same key.
        context.put(ContextKey.BINLOG_CLUSTER_ID, entity.getId().toString());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Steps given a context key, such as HOST_IDS or BINLOG_SERVER_IDS, are split over the ids
        // in that context list. Steps without a key run once for the whole cluster.
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Create binlog cluster")
                .addNode(new PrepareCreateBinlogClusterTask())
                .andThen(new CheckBinlogDepsTask(), ContextKey.HOST_IDS)
                .andThen(new CreateBinlogClusterMetadbTask())
                .andThen(new InstallBinlogRpmTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new DeployBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new SetBinlogClusterParametersTask())
                .andThen(new RestartBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitBinlogServerAccessibleTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new UpdateBinlogClusterStatusTask())
                .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new SyncBinlogClusterInfoTask())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS);
        Template template = templateBuilder.build();
        // Submission happens inside the transaction, so a failure here also rolls back the saved
        // cluster rows.
        TaskInstance taskInstance = taskInstanceManager.submitManualTask(template, context);
        // An empty or missing check id means the create was not preceded by a stored precheck, and
        // nothing is linked.
        if (StringUtils.isNotEmpty(request.getCheckId())) {
            preCheckContextDaoManager.updateTaskId(request.getCheckId(), taskInstance.getId());
        }
        return taskInstance;
    }

    /**
     * Persists one cluster row and one server row per requested host, all in CREATING status, and
     * registers the cluster as a resource of the caller's organization. It returns the saved
     * cluster with its servers attached.
     */
    private BinlogClusterEntity saveToMeta(CreateBinlogClusterRequest request) {
        // The stored version is the full version parsed from the rpm file name, not a value
        // supplied separately in the request.
        Version version = RpmParser.getVersion(request.getRpmName());
        BinlogInstallAttributes installAttributes = BinlogInstallAttributesHelper.getAttributes(request);
        BinlogClusterMetadbInfo metadbInfo = binlogClusterService.buildMetadbInfo(request.getMetadbConfig());
        // Install attributes and metadb info are kept as JSON columns, so later operations read
        // them back with JsonUtils.fromJson or the entity's getter.
        BinlogClusterEntity binlogClusterEntity = BinlogClusterEntity.builder()
                .name(request.getName())
                .version(version.getFullVersion())
                .creatorId(authenticationFacade.currentUserId())
                .address(request.getAddress())
                .port(request.getPort())
                .installAttributesJson(JsonUtils.toJsonString(installAttributes))
                .metadbInfoJson(JsonUtils.toJsonString(metadbInfo))
                .status(BinlogClusterStatus.CREATING)
                .build();
        // Each server takes its ip from the host's inner ip address, and every server in the
        // cluster gets the same fixed port.
        List<Host> hosts = hostService.findHosts(request.getServers());
        List<BinlogServerEntity> binlogServerEntities = hosts.stream()
                .map(host -> BinlogServerEntity.builder()
                        .ip(host.getInnerIpAddress())
                        .port(2983)
                        .hostId(host.getId())
                        .creatorId(authenticationFacade.currentUserId())
                        .status(BinlogServerStatus.CREATING)
                        .build())
                .collect(Collectors.toList());
        // The cluster is saved first so that each server can reference the saved entity, with its
        // generated id, before being saved itself.
        BinlogClusterEntity savedBinlogClusterEntity = binlogDaoManager.save(binlogClusterEntity);
        // Attaching the list to the saved entity lets callers read getServers() and the server ids
        // without another query; those ids are filled in by the saves in the loop below.
        savedBinlogClusterEntity.setServers(binlogServerEntities);
        for (BinlogServerEntity binlogServerEntity : binlogServerEntities) {
            binlogServerEntity.setCluster(savedBinlogClusterEntity);
            binlogDaoManager.save(binlogServerEntity);
        }
        // Runs after the save because the resource link needs the generated cluster id.
        organizationResourceManager.addResourceForCurrentOrganization(
                ResourceType.BINLOG, savedBinlogClusterEntity.getId());
        return savedBinlogClusterEntity;
    }

    /**
     * Marks the requested hosts as used by this binlog service under the cluster name and the
     * version parsed from the rpm name.
     */
    private void reserveHosts(CreateBinlogClusterRequest request) {
        String serviceName = request.getName();
        List<Long> hostIds = request.getServers();
        Version version = RpmParser.getVersion(request.getRpmName());
        // The software package is looked up by the exact rpm file name from the request.
        Optional<SoftwarePackageMeta> packageByFileName = softwarePackageService.getPackageByFileName(
                request.getRpmName());
        // If no package matches the rpm file name, the reservation is made with a null software id
        // and does not fail.
        Long softwareId = packageByFileName.map(SoftwarePackageMeta::getId).orElse(null);
        hostServiceManager.reserveHosts(
                hostIds, HostServiceType.BINLOG_SERVICE, serviceName, version.getFullVersion(), softwareId);
    }

    /**
     * Sets the cluster to DELETING and submits a flow that stops and cleans every server, removes
     * the metadb and cluster info, releases the hosts and disables the agent module. The flow
     * cannot be rolled back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance deleteBinlogCluster(Long clusterId) {
        BinlogClusterEntity entity = binlogDaoManager.nullSafeGetCluster(clusterId);
        // Deletion is refused while the cluster is in any operation status. The allowed set comes
        // from BinlogClusterStatus.nonOperationStatuses().
        validateStatusNotInOperation(entity);
        // Only the cluster status changes here; server rows keep their status until the flow's own
        // tasks act on them.
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.DELETING);
        Context context = new Context();
        buildBinlogClusterContext(context, entity);
        // The install path is parsed from the stored JSON column, because the clean step needs the
        // directory the cluster was installed into.
        BinlogInstallAttributes installAttributes = JsonUtils.fromJson(
                entity.getInstallAttributesJson(), BinlogInstallAttributes.class);
        context.put(ContextKey.INSTALL_PATH, installAttributes.getInstallPath());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, entity.getName());
        context.put(ContextKey.BINLOG_CLUSTER_ID, entity.getId().toString());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Stop and clean steps run once per host id from the stored servers, before the metadb,
        // cluster info and host reservation are removed.
        templateBuilder.name("Delete binlog cluster")
                .addNode(new RecordBinlogInstanceNameTask())
                .andThen(new StopBinlogServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopBinlogInstanceProcessTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new CleanBinlogServerTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new DeleteBinlogClusterMetadbTask())
                .andThen(new DeleteBinlogClusterInfoTask())
                .andThen(new UnReserveHostTask())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS);
        // Once hosts are stopped and cleaned, a rollback could not restore them, so the task
        // engine is told not to offer one.
        templateBuilder.prohibitRollback(true);
        Template template = templateBuilder.build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Starts only the servers that are STOPPED, after checking that no server is mid-operation.
     * The cluster goes to STARTING, each stopped server to STARTING, and the start flow is
     * submitted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance startBinlogCluster(Long clusterId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        validateStatusNotInOperation(binlogClusterEntity);
        List<BinlogServerEntity> binlogServers = binlogClusterEntity.getServers();
        // First check: every server must be RUNNING or STOPPED. Example: servers A RUNNING and B
        // STARTING; B is collected and the call fails, listing B's ip and status.
        List<BinlogServerEntity> invalidStatusServers = binlogServers.stream()
                .filter(server -> !BinlogServerStatus.RUNNING.equals(server.getStatus()))
                .filter(server -> !BinlogServerStatus.STOPPED.equals(server.getStatus()))
                .collect(Collectors.toList());
        ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(invalidStatusServers),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                invalidStatusServers.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                invalidStatusServers.stream().map(BinlogServerEntity::getStatus).collect(Collectors.toSet()),
                Arrays.asList(BinlogServerStatus.RUNNING, BinlogServerStatus.STOPPED));
        // After the first check, any server that is not RUNNING is STOPPED. These are the only
        // servers the flow will start.
        List<BinlogServerEntity> stoppedServers = binlogServers.stream()
                .filter(server -> !BinlogServerStatus.RUNNING.equals(server.getStatus()))
                .collect(Collectors.toList());
        // Second check: at least one server must be stopped. If A and B are both RUNNING, the list
        // is empty and the call fails, listing every server ip.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(stoppedServers),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                binlogServers.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                BinlogServerStatus.RUNNING,
                BinlogServerStatus.STOPPED);

        // RUNNING servers keep their status; only the ones about to be started move to STARTING.
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.STARTING);
        stoppedServers.forEach(server -> binlogDaoManager.updateServerStatus(server.getId(),
                BinlogServerStatus.STARTING));

        // Server and host ids come from the same filtered list. Example: A RUNNING on host 7, B
        // STOPPED on host 9 gives server ids [B's id] and host ids ["9"], so agent modules are
        // activated only on host 9.
        List<String> binlogServerIds = stoppedServers.stream()
                .map(BinlogServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds = stoppedServers.stream()
                .map(BinlogServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());

        // No install attributes or version are needed here, so the context is built by hand
        // instead of with buildBinlogClusterContext.
        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, clusterId);
        context.putList(ContextKey.BINLOG_SERVER_IDS, binlogServerIds);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Start binlog cluster");
        // Servers must be reachable before agent modules are activated, and statuses are written
        // only after both steps.
        templateBuilder.addNode(new PrepareStartBinlogClusterTask())
                .andThen(new StartBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitBinlogServerAccessibleTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new UpdateBinlogClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Stops the servers that are not STOPPED while the cluster is RUNNING. The cluster and those
     * servers move to STOPPING, and the stop flow ends with status updates.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance stopBinlogCluster(Long clusterId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        // Stopping is narrower than start or restart: only a RUNNING cluster is accepted, not
        // every non-operation status.
        validateStatusIs(binlogClusterEntity, BinlogClusterStatus.RUNNING);
        List<BinlogServerEntity> binlogServers = binlogClusterEntity.getServers();
        // Any server for which isOperating is true blocks the stop, and its ip and status are
        // reported.
        List<BinlogServerEntity> invalidStatusServers = binlogServers.stream()
                .filter(BinlogServerEntity::isOperating).collect(Collectors.toList());
        ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(invalidStatusServers),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                invalidStatusServers.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                invalidStatusServers.stream().map(BinlogServerEntity::getStatus).collect(Collectors.toSet()),
                Arrays.asList(BinlogServerStatus.RUNNING, BinlogServerStatus.STOPPED));
        // Every server not already STOPPED is stopped. If all are STOPPED, the list is empty and
        // the next check fails, listing all server ips.
        List<BinlogServerEntity> runningServers = binlogServers.stream()
                .filter(server -> !BinlogServerStatus.STOPPED.equals(server.getStatus()))
                .collect(Collectors.toList());
        // Requires at least one server left to stop; the message arguments put STOPPED as the
        // found status and RUNNING as the expected one.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(runningServers),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                binlogServers.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                BinlogServerStatus.STOPPED, BinlogServerStatus.RUNNING);

        // Servers already STOPPED keep their status; only the servers the flow will stop are set
        // to STOPPING.
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.STOPPING);
        runningServers.forEach(server -> binlogDaoManager.updateServerStatus(server.getId(),
                BinlogServerStatus.STOPPING));

        List<String> binlogServerIds = runningServers.stream()
                .map(BinlogServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds = runningServers.stream()
                .map(BinlogServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());

        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, clusterId);
        context.putList(ContextKey.BINLOG_SERVER_IDS, binlogServerIds);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Stop binlog cluster");
        templateBuilder.addNode(new PrepareStopBinlogClusterTask())
                .andThen(new StopBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new UpdateBinlogClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Restarts every server of the cluster, whatever its current RUNNING or STOPPED state,
     * provided neither the cluster nor any server is mid-operation. Agent modules are disabled
     * around the restart and enabled again after the servers are reachable.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance restartBinlogCluster(Long clusterId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        validateStatusNotInOperation(binlogClusterEntity);
        List<BinlogServerEntity> binlogServerEntityList = binlogClusterEntity.getServers();
        // Unlike start and stop there is no subset: after this check every server is marked
        // RESTARTING and included in the flow.
        List<BinlogServerEntity> invalidStatusServerList = binlogServerEntityList.stream()
                .filter(BinlogServerEntity::isOperating).collect(Collectors.toList());
        ExceptionUtils.illegalArgs(CollectionUtils.isEmpty(invalidStatusServerList),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                invalidStatusServerList.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                invalidStatusServerList.stream().map(BinlogServerEntity::getStatus).collect(Collectors.toList()),
                Arrays.asList(BinlogServerStatus.RUNNING, BinlogServerStatus.STOPPED));
        // The cluster and all servers move to RESTARTING in the same transaction as the
        // submission, so a failed submit leaves their statuses unchanged.
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.RESTARTING);
        binlogServerEntityList.forEach(server -> binlogDaoManager.updateServerStatus(server.getId(),
                BinlogServerStatus.RESTARTING));

        List<String> binlogServerIds = binlogServerEntityList.stream()
                .map(BinlogServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds = binlogServerEntityList.stream()
                .map(BinlogServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());

        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, clusterId);
        context.putList(ContextKey.BINLOG_SERVER_IDS, binlogServerIds);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Restart binlog cluster");
        templateBuilder.addNode(new PrepareRestartBinlogClusterTask())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new RestartBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new WaitBinlogServerAccessibleTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new UpdateBinlogClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Shared guard for delete, start and restart: the stored cluster status must be one of
     * BinlogClusterStatus.nonOperationStatuses().
     */
    private void validateStatusNotInOperation(BinlogClusterEntity entity) {
        validateStatusIn(entity, BinlogClusterStatus.nonOperationStatuses());
    }

    private void validateStatusIs(BinlogClusterEntity entity, BinlogClusterStatus expectedStatus) {
        validateStatusIn(entity, Collections.singleton(expectedStatus));
    }

    /**
     * Fails with BINLOG_CLUSTER_STATUS_INVALID, passing the cluster name, its current status and
     * the allowed set for the message.
     */
    private void validateStatusIn(BinlogClusterEntity entity, Set<BinlogClusterStatus> expectedStatuses) {
        ExceptionUtils.require(expectedStatuses.contains(entity.getStatus()),
                ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID,
                entity.getName(),
                entity.getStatus(),
                expectedStatuses);
    }

    /**
     * Fills the context keys shared by create and delete. Server and host ids come from
     * entity.getServers() in the same order, so the two lists line up index by index.
     */
    private void buildBinlogClusterContext(Context context, BinlogClusterEntity entity) {
        context.put(ContextKey.BINLOG_CLUSTER_ID, entity.getId());
        context.putList(ContextKey.BINLOG_SERVER_IDS,
                entity.getServers().stream().map(BinlogServerEntity::getId)
                        .map(String::valueOf).collect(Collectors.toList()));
        context.putList(ContextKey.HOST_IDS,
                entity.getServers().stream().map(BinlogServerEntity::getHostId)
                        .map(String::valueOf).collect(Collectors.toList()));
        // Writes the enum name. Create and delete both put SERVICE_TYPE again afterwards with
        // getValue().
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, entity.getName());
        context.put(ContextKey.SERVICE_VERSION, entity.getVersion());
    }

    /**
     * Upgrades a RUNNING cluster whose servers and binlog instances are all RUNNING and whose
     * tenant binlog services are not CREATING. It marks everything UPGRADING, then installs the
     * new rpm, upgrades and restarts servers one at a time, and restarts tenant instances before
     * updating metadata.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance upgradeBinlogCluster(Long clusterId, UpgradeBinlogClusterRequest request) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        // Version and package name are checked before any status, so a bad request is rejected
        // even for a cluster that is busy.
        validateUpgradeBinlogClusterRequest(binlogClusterEntity, request);
        // Only RUNNING is accepted here, a narrower set than validateStatusNotInOperation allows.
        ExceptionUtils.require(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(),
                BinlogClusterStatus.RUNNING);
        List<BinlogServerEntity> binlogServerEntityList = binlogClusterEntity.getServers();
        List<BinlogServerEntity> invalidStatusServerList = binlogServerEntityList.stream()
                .filter(server -> !BinlogServerStatus.RUNNING.equals(server.getStatus()))
                .toList();
        ExceptionUtils.require(CollectionUtils.isEmpty(invalidStatusServerList),
                ErrorCodes.BINLOG_SERVER_STATUS_INVALID,
                invalidStatusServerList.stream().map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                invalidStatusServerList.stream().map(BinlogServerEntity::getStatus).collect(Collectors.toSet()),
                BinlogServerStatus.RUNNING);

        // Tenant services are loaded by cluster id and the status checks and updates below apply
        // to all of them. A tenant service still CREATING blocks the upgrade.
        List<ObTenantBinlogServiceEntity> binlogServiceEntityList =
                binlogDaoManager.listTenantBinlogServicesByBinlogClusterId(clusterId);
        // Compared with ==, so each service status must be the same CREATING constant for the
        // filter to match it.
        List<ObTenantBinlogServiceEntity> binlogServices = binlogServiceEntityList.stream()
                .filter(t -> t.getStatus() == TenantBinlogServiceStatus.CREATING)
                .toList();
        ExceptionUtils.require(binlogServices.isEmpty(),
                ErrorCodes.BINLOG_TENANT_SERVICE_HAS_CREATING);
        // Instance statuses use TenantBinlogServiceStatus. Any instance not RUNNING blocks the
        // upgrade, and its name and status are listed in the error.
        List<BinlogInstanceEntity> instanceEntityList =
                binlogDaoManager.listBinlogInstancesByClusterId(clusterId);
        List<BinlogInstanceEntity> invalidBinlogInstances = instanceEntityList.stream()
                .filter(instance -> !TenantBinlogServiceStatus.RUNNING.equals(instance.getStatus()))
                .toList();
        ExceptionUtils.require(
                CollectionUtils.isEmpty(invalidBinlogInstances),
                ErrorCodes.BINLOG_INSTANCE_STATUS_INVALID,
                invalidBinlogInstances.stream().map(BinlogInstanceEntity::getInstanceName).collect(
                        Collectors.toList()),
                invalidBinlogInstances.stream().map(BinlogInstanceEntity::getStatus).collect(Collectors.toSet()),
                TenantBinlogServiceStatus.RUNNING);
        // Names of every instance of the cluster, not only those of one tenant, are passed to the
        // flow.
        List<String> instanceNames =
                instanceEntityList.stream().map(BinlogInstanceEntity::getInstanceName).collect(Collectors.toList());
        // Cluster, servers, tenant services and instances are all moved to UPGRADING together.
        // Tenant services are updated by tenant id, not by their own row id.
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.UPGRADING);
        binlogServerEntityList.forEach(
                server -> binlogDaoManager.updateServerStatus(server.getId(), BinlogServerStatus.UPGRADING));
        binlogServiceEntityList.forEach(
                service -> binlogDaoManager.updateTenantBinlogServiceStatus(service.getTenantId(),
                        TenantBinlogServiceStatus.UPGRADING));
        instanceEntityList.forEach(
                instance -> binlogDaoManager.updateBinlogInstanceStatus(instance.getId(),
                        TenantBinlogServiceStatus.UPGRADING));

        List<String> binlogServerIds = binlogServerEntityList.stream()
                .map(BinlogServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds = binlogServerEntityList.stream()
                .map(BinlogServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());
        List<String> tenantIds = binlogServiceEntityList.stream()
                .map(ObTenantBinlogServiceEntity::getTenantId).map(String::valueOf).collect(Collectors.toList());
        BinlogInstallAttributes installAttributes = binlogClusterEntity.getInstallAttributes();
        String installPath = installAttributes.getInstallPath();
        // With no tenant binlog services, the instance restart and tenant status steps are left
        // out of the flow entirely.
        boolean hasTenantBinlogService = !binlogServiceEntityList.isEmpty();
        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterEntity.getId());
        context.putList(ContextKey.BINLOG_INSTANCE_NAMES, instanceNames);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putList(ContextKey.BINLOG_SERVER_IDS, binlogServerIds);
        context.putList(ContextKey.TENANT_IDS, tenantIds);
        context.put(ContextKey.PACKAGE_NAME, request.getPackageName());
        context.put(ContextKey.TARGET_VERSION, request.getDestVersion());
        context.put(ContextKey.OPERATING_SYSTEM, request.getOperatingSystem());
        context.put(ContextKey.INSTALL_PATH, installPath);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The upgraded rpm is installed on every host first, then each server is upgraded and the
        // rpm cleaned up. Server restarts use SplitMethod.SERIAL, so servers restart one after
        // another. Example: three servers restart as three sequential steps, not together.
        templateBuilder.name("Upgrade binlog cluster")
                .addNode(new PrepareUpgradeBinlogClusterTask())
                .andThen(new InstallUpgradedBinlogRpmTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpgradeBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new CleanBinlogUpgradeRpm(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new RestartBinlogServerTask(), ContextKey.BINLOG_SERVER_IDS, SplitMethod.SERIAL);
        // Example: two tenant services give tenant ids ["5", "8"], and RestartBinlogInstanceTask
        // is split over both ids.
        if (hasTenantBinlogService) {
            templateBuilder.andThen(new RestartBinlogInstanceTask(), ContextKey.TENANT_IDS)
                    .andThen(new WaitNode());
        }
        templateBuilder.andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                .andThen(new UpdateBinlogClusterStatusTask())
                .andThen(new UpdateBinlogMetaTask());
        // Tenant service and instance statuses are written only after the cluster and its metadata
        // are updated.
        if (hasTenantBinlogService) {
            templateBuilder.andThen(new UpdateTenantBinlogServiceStatusTask(), ContextKey.TENANT_IDS)
                    .andThen(new WaitNode())
                    .andThen(new UpdateAllInstancesStatusOfBinlogServiceTask(), ContextKey.TENANT_IDS);
        }
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Checks the target version against the version stored for the cluster, and the package name
     * against the one expected for this deployment's edition.
     */
    private void validateUpgradeBinlogClusterRequest(BinlogClusterEntity binlogCluster,
                                                     UpgradeBinlogClusterRequest request) {
        // The condition passed is that the destination full version compares greater than the
        // stored one, following the same pattern as the require calls. An equal version, such as
        // 4.0.1 to 4.0.1, gives 0 and does not satisfy it.
        ExceptionUtils.unExpected(Version.compareFullVersion(request.getDestVersion(), binlogCluster.getVersion()) > 0,
                ErrorCodes.BINLOG_CLUSTER_UPGRADE_VERSION_NOT_SUPPORTED, binlogCluster.getVersion());
        OcpEdition ocpEdition = ocpBuildInfo.getEdition();
        // Enterprise deployments must name the enterprise binlog package and community deployments
        // the CE package. Any other edition leaves the flag false.
        boolean packageNameValid = (OcpEdition.ENTERPRISE.equals(ocpEdition) &&
                RpmUtils.getBinlogPackageName().equals(request.getPackageName()))
                || (OcpEdition.COMMUNITY.equals(ocpEdition) &&
                RpmUtils.getBinlogCePackageName().equals(request.getPackageName()));
        ExceptionUtils.unExpected(packageNameValid, ErrorCodes.FILE_PACKAGE_NAME_INVALID, request.getPackageName());
    }

    /**
     * Delegates the edition check for an rpm file name to OcpRestrictions; used only by
     * createBinlogCluster.
     */
    private void validateRpmEdition(String rpmName) {
        ocpRestrictions.validateBinlogSupported(rpmName);
    }
}
