/*
 * Manages the binlog servers of a binlog cluster: adding them, deleting one, and starting or
 * stopping one. Each public method checks the cluster and server statuses, moves them to a
 * transitional status in metadata, fills a task Context, and submits a named chain of tasks
 * through TaskInstanceManager, returning the submitted TaskInstance. Every chain includes
 * UpdateBinlogClusterStatusTask, which runs after the cluster was set to OPERATING here. Before
 * scale-out builds its chain, saveToMeta must run and then reserveHosts. The class keeps no
 * mutable state of its own beyond the injected collaborators.
 */
package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_CLUSTER_CANNOT_DELETE_LAST_SERVER;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_SERVER_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static java.util.Arrays.asList;

import com.veldevel.ocp.binlog.BinlogServerOperationService;
import com.veldevel.ocp.binlog.internal.task.CheckBinlogDepsTask;
import com.veldevel.ocp.binlog.internal.task.CleanBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.DeleteBinlogServerInfoTask;
import com.veldevel.ocp.binlog.internal.task.DeployBinlogServerWithoutInitSchemaTask;
import com.veldevel.ocp.binlog.internal.task.InstallBinlogRpmTask;
import com.veldevel.ocp.binlog.internal.task.PrepareAddBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.PrepareDeleteBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStartBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStopBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.StartBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.StopBinlogServerTask;
import com.veldevel.ocp.binlog.internal.task.SwitchMasterBinlogInstanceOnHostTask;
import com.veldevel.ocp.binlog.internal.task.SyncBinlogClusterInfoTask;
import com.veldevel.ocp.binlog.internal.task.SyncBinlogInstanceInfoTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogClusterStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogServerStatusTask;
import com.veldevel.ocp.binlog.internal.task.WaitBinlogServerAccessibleTask;
import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ClearAgentConfigTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring-managed singleton whose only fields are injected collaborators, so concurrent calls share
 * no per-request data; each method builds its own Context and TemplateBuilder.
 */
@Service
public class BinlogServerOperationServiceImpl implements BinlogServerOperationService {

    /**
     * Reads and writes cluster and server rows and their statuses; every operation here goes
     * through it before submitting a task.
     */
    @Resource
    private BinlogDaoManager binlogDaoManager;
    @Resource
    private HostService hostService;
    /**
     * Used both to reserve hosts for the binlog service and to read a host's registered services
     * when looking up the software package id.
     */
    @Resource
    private HostServiceManager hostServiceManager;
    @Resource
    private AuthenticationFacade authenticationFacade;

    @Resource
    private TaskInstanceManager taskInstanceManager;

    /**
     * Checks per-resource permissions on the requested host ids before any metadata is touched.
     */
    @Resource
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Spring rolls back on any exception, checked ones included, so a failure anywhere in this
     * method, including task submission, undoes the status change, the new server rows and the
     * host reservation written here.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance addBinlogServer(Long binlogClusterId, AddBinlogServerRequest request) {
        // Rejects a null request or an empty server list before the permission check, so later
        // steps can assume at least one host id.
        ExceptionUtils.illegalArgs(Objects.nonNull(request) && !CollectionUtils.isEmpty(request.getServers()),
                COMMON_ILLEGAL_ARGUMENT, "binlog server list to be added");
        // resource granularity permission verify
        resourceFilterHelper.validateResourcesAccessible("HOST:READ", request.getServers(), k -> k);
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // Scale-out is allowed only from RUNNING; a cluster that is STOPPED, OPERATING or in any
        // other status is rejected with its name and current status.
        ExceptionUtils.illegalArgs(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        // Marking the cluster OPERATING first makes the isOperating checks in delete, start and
        // stop reject concurrent operations until the task chain updates the status again.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        // Must run before reserveHosts: it appends the new servers to the cluster's list, and
        // reserveHosts reads the first entry of that list, which is still an existing server
        // because addAll appends at the end.
        List<BinlogServerEntity> binlogServersToAdd = saveToMeta(request, binlogClusterEntity);
        reserveHosts(request, binlogClusterEntity);

        // The ids come from the saved entities, so they are the ids the metadata store assigned on
        // save; for hosts 7 and 9, saving might yield server ids ["101", "102"] and host ids ["7",
        // "9"].
        List<String> binlogServerIdsToAdd = binlogServersToAdd.stream().map(BinlogServerEntity::getId)
                .map(String::valueOf).collect(Collectors.toList());
        // Host ids are taken from the built entities rather than from the request, so only hosts
        // that findHosts returned end up in the context.
        List<String> hostIdsToAdd = binlogServersToAdd.stream().map(BinlogServerEntity::getHostId)
                .map(String::valueOf).collect(Collectors.toList());

        TemplateBuilder templateBuilder;
        {
            /* binlog server scale out process */
            Context context = new Context();
            context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterId);
            // Steps bound to BINLOG_SERVER_IDS in the chain read this list, and steps bound to
            // HOST_IDS read the next one, so both must be filled before the template is submitted.
            context.putList(ContextKey.BINLOG_SERVER_IDS, binlogServerIdsToAdd);
            context.putList(ContextKey.HOST_IDS, hostIdsToAdd);
            context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.name());
            context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
            // Together with ALARM_FOR_FAIL, this names the alarm raised if the expansion task
            // fails.
            context.put(ContextKey.ALARM_TYPE, "binlog_cluster_expansion_fail");
            context.put(ContextKey.ALARM_FOR_FAIL, true);
            context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

            BinlogInstallAttributes binlogInstallAttributes = binlogClusterEntity.getInstallAttributes();
            // Copies the cluster's install attributes into the context so the install and deploy
            // steps see the same settings as the existing servers.
            BinlogInstallAttributesHelper.buildContext(context, binlogInstallAttributes);

            templateBuilder = new TemplateBuilder();
            // Host-level steps (dependency check, RPM install) come before server-level ones
            // (deploy, wait until accessible). A WaitNode follows each list-bound step, so the
            // next phase starts only after it. Agent config is refreshed and the agent module
            // activated last, after the server and cluster statuses are updated.
            templateBuilder.name("Add binlog server")
                    .addNode(new PrepareAddBinlogServerTask())
                    .andThen(new CheckBinlogDepsTask(), ContextKey.HOST_IDS)
                    .andThen(new WaitNode())
                    .andThen(new InstallBinlogRpmTask(), ContextKey.HOST_IDS)
                    .andThen(new WaitNode())
                    .andThen(new DeployBinlogServerWithoutInitSchemaTask(), ContextKey.BINLOG_SERVER_IDS)
                    .andThen(new WaitNode())
                    .andThen(new WaitBinlogServerAccessibleTask(), ContextKey.BINLOG_SERVER_IDS)
                    .andThen(new WaitNode())
                    .andThen(new UpdateBinlogServerStatusTask(), ContextKey.BINLOG_SERVER_IDS)
                    .andThen(new UpdateBinlogClusterStatusTask())
                    .andThen(new SyncBinlogClusterInfoTask())
                    .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
                    .andThen(new WaitNode())
                    .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS);

            // The return sits inside the block, so the TemplateBuilder declared outside it is only
            // assigned here and never read after submission.
            return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
        }
    }

    /**
     * Not annotated as transactional, unlike the other operations, so the two status updates below
     * are written by separate DAO calls.
     */
    @Override
    public TaskInstance deleteBinlogServer(Long binlogClusterId, Long binlogServerId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        List<BinlogServerEntity> allBinlogServers = binlogClusterEntity.getServers();

        // Membership is tested with the entity's equals against the cluster's server list, so a
        // server id that belongs to a different cluster is rejected as an illegal argument.
        ExceptionUtils.illegalArgs(allBinlogServers.contains(binlogServerEntity),
                COMMON_ILLEGAL_ARGUMENT, "binlog server id");
        // A cluster with one server cannot shrink; with two servers the delete is allowed and
        // leaves one.
        ExceptionUtils.illegalArgs(allBinlogServers.size() > 1, BINLOG_CLUSTER_CANNOT_DELETE_LAST_SERVER);
        // Deletion is allowed from any cluster status except UNAVAILABLE and OPERATING; both the
        // cluster and the target server must not already be mid-operation.
        ExceptionUtils.illegalArgs(!BinlogClusterStatus.UNAVAILABLE.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(), "NOT UNAVAILABLE");
        ExceptionUtils.illegalArgs(!binlogClusterEntity.isOperating(),
                BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(), "NOT OPERATING");
        ExceptionUtils.illegalArgs(!binlogServerEntity.isOperating(),
                BINLOG_SERVER_STATUS_INVALID,
                binlogServerEntity.getIp(), binlogServerEntity.getStatus(), "NOT OPERATING");

        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        // DELETING on the server plus OPERATING on the cluster blocks other operations on either
        // until the task chain finishes.
        binlogDaoManager.updateServerStatus(binlogServerId, BinlogServerStatus.DELETING);

        {
            Context context = new Context();
            // The chain works on a single host, so it gets HOST_ID for single-host steps and a
            // one-element HOST_IDS list for ClearAgentConfigTask, which is bound to that key.
            context.put(ContextKey.HOST_ID, binlogServerEntity.getHostId());
            context.putList(ContextKey.HOST_IDS, Collections.singletonList(String.valueOf(binlogServerEntity.getHostId())));
            context.put(ContextKey.BINLOG_SERVER_ID, binlogServerId);
            context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterId);
            context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.name());
            context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
            // Version is supplied here but not in start or stop; it is the only place
            // SERVICE_VERSION is put into a context in this class.
            context.put(ContextKey.SERVICE_VERSION, binlogClusterEntity.getVersion());
            context.put(ContextKey.ALARM_TYPE, "binlog_cluster_reduction_fail");
            context.put(ContextKey.ALARM_FOR_FAIL, true);
            context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

            // Install attributes are parsed from the stored JSON, not read through
            // getInstallAttributes as in scale-out; only the install path is passed on, presumably
            // for the clean step.
            BinlogInstallAttributes installAttributes = JsonUtils.fromJson(
                    binlogClusterEntity.getInstallAttributesJson(), BinlogInstallAttributes.class);
            context.put(ContextKey.INSTALL_PATH, installAttributes.getInstallPath());
            TemplateBuilder templateBuilder = new TemplateBuilder();

            // Order matters: the master switch and instance info sync run while the server is
            // still up, then the server is stopped and cleaned. Only after that are its metadata
            // removed, the host unreserved and the agent module deactivated and its config
            // cleared. The cluster status is updated last, after the WaitNode.
            templateBuilder.name("Delete binlog server")
                    .addNode(new PrepareDeleteBinlogServerTask())
                    .andThen(new SwitchMasterBinlogInstanceOnHostTask())
                    .andThen(new SyncBinlogInstanceInfoTask())
                    .andThen(new StopBinlogServerTask())
                    .andThen(new CleanBinlogServerTask())
                    .andThen(new DeleteBinlogServerInfoTask())
                    .andThen(new UnReserveHostTask())
                    .andThen(new InactiveAgentModuleTask())
                    .andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
                    .andThen(new WaitNode())
                    .andThen(new UpdateBinlogClusterStatusTask());
            // prohibit task failure rollback
            templateBuilder.prohibitRollback(true);
            return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
        }
    }

    /**
     * Same rollback rule as scale-out: the two status changes are undone if submission throws.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance startBinlogServer(Long binlogClusterId, Long binlogServerId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // The cluster only needs to be not OPERATING, so a server can be started in a RUNNING or
        // STOPPED cluster, matching the expected statuses listed in the error.
        ExceptionUtils.illegalArgs(!binlogClusterEntity.isOperating(), BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(),
                asList(BinlogClusterStatus.RUNNING, BinlogClusterStatus.STOPPED));

        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        // Only a STOPPED server can be started; a RUNNING, STARTING or otherwise busy server is
        // rejected.
        ExceptionUtils.illegalArgs(BinlogServerStatus.STOPPED.equals(binlogServerEntity.getStatus()),
                BINLOG_SERVER_STATUS_INVALID,
                binlogServerEntity.getIp(), binlogServerEntity.getStatus(), BinlogServerStatus.STOPPED);

        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        // STARTING on the server and OPERATING on the cluster stay in place until
        // UpdateBinlogServerStatusTask and UpdateBinlogClusterStatusTask at the end of the chain
        // run.
        binlogDaoManager.updateServerStatus(binlogServerId, BinlogServerStatus.STARTING);

        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterId);
        context.put(ContextKey.BINLOG_SERVER_ID, binlogServerEntity.getId());
        context.put(ContextKey.HOST_ID, binlogServerEntity.getHostId());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The agent module is activated only after the server is reachable, and statuses are
        // updated last, so a failed start leaves the transitional statuses in place.
        templateBuilder.name("Start binlog server")
                .addNode(new PrepareStartBinlogServerTask())
                .andThen(new StartBinlogServerTask())
                .andThen(new WaitBinlogServerAccessibleTask())
                .andThen(new ActiveAgentModuleTask())
                .andThen(new UpdateBinlogServerStatusTask())
                .andThen(new UpdateBinlogClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance stopBinlogServer(Long binlogClusterId, Long binlogServerId) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // Stopping requires a cluster that is neither OPERATING nor STOPPED, so a stop request on
        // an already stopped cluster is rejected.
        ExceptionUtils.illegalArgs(!binlogClusterEntity.isOperating()
                        && !BinlogClusterStatus.STOPPED.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        // The server must be neither busy nor already STOPPED; a STARTING server is rejected
        // through isOperating.
        ExceptionUtils.illegalArgs(!binlogServerEntity.isOperating()
                        && !BinlogServerStatus.STOPPED.equals(binlogServerEntity.getStatus()),
                BINLOG_SERVER_STATUS_INVALID,
                binlogServerEntity.getIp(), binlogServerEntity.getStatus(), BinlogServerStatus.RUNNING);

        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        binlogDaoManager.updateServerStatus(binlogServerId, BinlogServerStatus.STOPPING);

        Context context = new Context();
        context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterId);
        context.put(ContextKey.BINLOG_SERVER_ID, binlogServerEntity.getId());
        context.put(ContextKey.HOST_ID, binlogServerEntity.getHostId());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.BINLOG_SERVICE.getValue());
        context.put(ContextKey.SERVICE_NAME, binlogClusterEntity.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.HOST.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Mirrors the start chain in reverse: the server is stopped before its agent module is
        // deactivated, and statuses are updated last.
        templateBuilder.name("Stop binlog server")
                .addNode(new PrepareStopBinlogServerTask())
                .andThen(new StopBinlogServerTask())
                .andThen(new InactiveAgentModuleTask())
                .andThen(new UpdateBinlogServerStatusTask())
                .andThen(new UpdateBinlogClusterStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Registers every requested host id for the binlog service under the cluster's name and
     * version. It reuses the software package id of the existing service so new hosts record the
     * same package; the id is null if no binlog service is found.
     */
    private void reserveHosts(AddBinlogServerRequest request, BinlogClusterEntity binlogCluster) {
        String serviceName = binlogCluster.getName();
        // The raw request ids are reserved, not the hosts findHosts returned, so the reserved set
        // can include ids for which no server row was created.
        List<Long> hostIdsToAdd = request.getServers();
        Optional<HostServiceEntity> hostServiceEntity = getHostServiceMsg(binlogCluster);
        Long softwareId = hostServiceEntity.map(HostServiceEntity::getSoftwarePackageId).orElse(null);
        hostServiceManager.reserveHosts(hostIdsToAdd, HostServiceType.BINLOG_SERVICE, serviceName,
                binlogCluster.getVersion(), softwareId);
    }

    /**
     * Precondition: the cluster has at least one server; otherwise Validate throws
     * IllegalArgumentException. Called after saveToMeta, so the list is non-empty whenever the
     * request produced at least one host.
     */
    private Optional<HostServiceEntity> getHostServiceMsg(BinlogClusterEntity binlogCluster) {
        List<BinlogServerEntity> binlogServers = binlogCluster.getServers();
        Validate.isTrue(!binlogServers.isEmpty(), "Binlog cluster should have at least one server");
        // Look up the binlog service registered on the host of the first existing server.
        Long hostId = binlogServers.get(0).getHostId();
        HostEntity hostEntity = hostServiceManager.nullSafeGet(hostId);
        // findFirst makes the result depend on the order of the host's services if more than one
        // has the binlog type; it is empty when none does.
        return hostEntity.getServices().stream()
                .filter(service -> HostServiceType.BINLOG_SERVICE.equals(service.getType()))
                .findFirst();
    }

    /**
     * Creates one CREATING server row per host found, using the host's inner IP, the fixed port
     * 2983 and the current user as creator, then links the rows to the cluster.
     */
    private List<BinlogServerEntity> saveToMeta(AddBinlogServerRequest request, BinlogClusterEntity binlogCluster) {
        List<Host> hostsToAdd = hostService.findHosts(request.getServers());
        List<BinlogServerEntity> binlogServerEntities = hostsToAdd.stream()
                .map(host -> BinlogServerEntity.builder()
                        .ip(host.getInnerIpAddress())
                        .port(2983)
                        .hostId(host.getId())
                        .creatorId(authenticationFacade.currentUserId())
                        .status(BinlogServerStatus.CREATING)
                        .build())
                .collect(Collectors.toList());
        // The new entities are added to the cluster's in-memory list and the cluster is saved
        // first. Each entity then gets its back-reference and is saved on its own, which assigns
        // the ids used for BINLOG_SERVER_IDS.
        binlogCluster.getServers().addAll(binlogServerEntities);
        binlogDaoManager.save(binlogCluster);

        for (BinlogServerEntity entity : binlogServerEntities) {
            entity.setCluster(binlogCluster);
            binlogDaoManager.save(entity);
        }
        // Returns the same entity objects that were saved, so callers see their assigned ids and
        // host ids.
        return binlogServerEntities;
    }
}
