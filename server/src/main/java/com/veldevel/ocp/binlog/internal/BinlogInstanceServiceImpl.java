/*
 * Manages binlog instances of tenant binlog services: it reads them into API models, checks state
 * and submits task flows to start, stop, restart, promote and add instances, deletes slave
 * instances directly, and reads or writes per-instance throttle variables. Reads combine metadb
 * entities from BinlogDaoManager with tenant data from TenantService, and each service becomes one
 * BinlogInstance whose nodes are its instance rows. Lifecycle calls first check the cluster,
 * instance and host status, then write transitional statuses to the metadb, then pass a Context to
 * a task chain built with TemplateBuilder. Throttle and dump calls go to the binlog side through a
 * BinlogOperator created per cluster.
 */
package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_NOT_ALLOWED_DELETE_LAST_INSTANCE;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_NOT_ALLOWED_DELETE_MASTER;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_REPLICATE_NUMBER_LIMIT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_ROLE_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_SERVER_IP_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_SERVER_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_TENANT_SERVICE_TENANT_ID_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_INSTANCE_NAME;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_INSTANCE_SWITCH_MASTER_FORCE;
import static com.veldevel.ocp.core.task.common.ContextKey.SERVICE_NAME;
import static com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.BinlogLinkService;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.task.AddBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareAddBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareRestartTenantBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStartBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareStopBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareSwitchMasterBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.StartBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.StopBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.SwitchMasterBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogClusterStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogInstanceInfoWhenAddBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogInstanceInfoWhenSwitchMasterTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogInstanceStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogInstanceStatusWhenAddBinlogInstanceTask;
import com.veldevel.ocp.binlog.internal.task.UpdateTenantBinlogServiceStatusTask;
import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.binlogsdk.model.BinlogDump;
import com.veldevel.ocp.binlogsdk.model.BinlogVariable;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceInfo;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceNode;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.operation.OperationAlarmService;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; every collaborator is field-injected, and the class holds no mutable state
 * of its own, so calls share data only through the metadb and the submitted tasks.
 */
@Service
@Slf4j
public class BinlogInstanceServiceImpl implements BinlogInstanceService {

    /**
     * Source of all metadb reads and status writes; its nullSafe getters are relied on to throw
     * when a cluster, instance or server does not exist, so callers here never check for null.
     */
    @Autowired
    private BinlogDaoManager binlogDaoManager;

    /**
     * Builds a BinlogOperator from a binlog cluster id; every call that talks to the running
     * binlog processes (throttle, dumps, drop) builds a fresh one.
     */
    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    /**
     * Resolves tenant details for models and alarms, and lists an OB cluster's tenants for the
     * by-cluster lookup.
     */
    @Autowired
    private TenantService tenantService;

    @Autowired
    private BinlogLinkService binlogLinkService;

    /**
     * Receives the built task templates; each lifecycle method returns the TaskInstance it
     * submits, so the work runs after the method returns.
     */
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Used only by infoOperationResult to report a finished synchronous operation.
     */
    @Autowired
    private OperationAlarmService operationAlarmService;

    /**
     * Supplies the current user name recorded as the operator in the alarm parameters.
     */
    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * The four variable names are used both as keys on the binlog side and as the argument named
     * in validation errors, so writer, reader and validator must agree on them.
     */
    private static final String THROTTLE_DUMP_RPS_VARIABLE_NAME = "throttle_dump_rps";
    private static final String THROTTLE_DUMP_IOPS_VARIABLE_NAME = "throttle_dump_iops";
    private static final String THROTTLE_CONVERT_RPS_VARIABLE_NAME = "throttle_convert_rps";
    private static final String THROTTLE_CONVERT_IOPS_VARIABLE_NAME = "throttle_convert_iops";

    /**
     * Each tenant binlog service linked to the cluster becomes one model; its instances appear as
     * nodes inside that model rather than as separate list entries.
     */
    public List<BinlogInstance> listBinlogInstances(Long binlogClusterId) {
        List<ObTenantBinlogServiceEntity> entities =
                binlogDaoManager.listTenantBinlogServicesByBinlogClusterId(binlogClusterId);
        return entities.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    public BinlogInstance getBinlogInstance(Long binlogClusterId, String instanceName) {
        // The instance row is looked up by cluster and name, but the model is built from its
        // owning service, so the result carries all sibling instances as nodes, not just the named
        // one.
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);
        return mapToModel(binlogInstanceEntity.getObTenantBinlogService());
    }

    /**
     * Same mapping as the by-cluster list, but the services are chosen directly by their ids.
     */
    public List<BinlogInstance> listBinlogInstancesByIds(List<Long> binlogInstanceIds) {
        return binlogDaoManager.listTenantBinlogServicesByIds(binlogInstanceIds)
                .stream().map(this::mapToModel).collect(Collectors.toList());
    }

    @Override
    public List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId) {
        // Two steps: the OB cluster's tenants give tenant ids, and services are then looked up by
        // those ids.
        List<Tenant> tenantList = tenantService.listTenantByClusterId(obClusterId);
        List<Long> tenantIdList = tenantList.stream().map(Tenant::getId).collect(Collectors.toList());
        return binlogDaoManager.listTenantBinlogServicesByTenantIds(tenantIdList)
                .stream()
                .map(this::mapToModel)
                .collect(Collectors.toList());
    }

    public List<BinlogInstance> listBinlogInstancesByObproxyClusterId(Long obproxyClusterId) {
        // The link service supplies the ids of services attached to the proxy cluster; the
        // services themselves are then loaded and mapped like the other lists.
        List<Long> binlogServiceIds = binlogLinkService
                .listTenantBinlogServiceIdsByObproxyClusterId(obproxyClusterId);

        return binlogDaoManager.listTenantBinlogServicesByIds(binlogServiceIds)
                .stream()
                .map(this::mapToModel)
                .collect(Collectors.toList());
    }

    /**
     * Builds one BinlogInstance from a tenant binlog service: cluster fields come from the owning
     * binlog cluster, tenant fields from TenantService, and one node is made per instance row of
     * the service. Each call does a tenant lookup and an instance query, so list methods cost two
     * lookups per service.
     */
    private BinlogInstance mapToModel(ObTenantBinlogServiceEntity entity) {

        BinlogClusterEntity binlogCluster = entity.getBinlogCluster();
        BinlogInstance.BinlogInstanceBuilder builder = BinlogInstance.builder()
                .id(entity.getId())
                .binlogClusterId(binlogCluster.getId())
                .binlogClusterName(binlogCluster.getName())
                .version(binlogCluster.getVersion())
                .name(entity.getBinlogInstanceName())
                .status(entity.getStatus());

        // When the tenant can no longer be resolved the tenant block is simply left unset and the
        // rest of the model is still built.
        Long tenantId = entity.getTenantId();
        Optional<Tenant> tenantOptional = tenantService.tryGetTenant(tenantId);
        if (tenantOptional.isPresent()) {
            Tenant tenant = tenantOptional.get();
            BinlogInstance.BinlogInstanceTenant binlogInstanceTenant = BinlogInstance.BinlogInstanceTenant.builder()
                    .clusterId(tenant.getClusterId())
                    .clusterName(tenant.getClusterName())
                    .obClusterId(tenant.getObClusterId())
                    .clusterType(tenant.getClusterType())
                    .tenantId(tenantId)
                    .tenantName(tenant.getName())
                    .tenantRole(tenant.getRole())
                    .build();
            builder.tenant(binlogInstanceTenant);
        }

        // Instances are fetched fresh by service id rather than taken from the entity, so nodes
        // reflect the current instance rows.
        List<BinlogInstanceEntity> binlogInstances = binlogDaoManager
                .listBinlogInstancesByServiceId(entity.getId());

        // Map binlog instance to host
        Map<String, BinlogServerEntity> ip2BinlogServerMap = binlogCluster.getServers()
                .stream()
                .collect(Collectors.toMap(BinlogServerEntity::getIp, o -> o, (o1, o2) -> o1));

        List<BinlogInstanceNode> binlogInstanceNodes = binlogInstances.stream().map(instance -> {
            BinlogInstanceNode instanceNode = new BinlogInstanceNode();
            instanceNode.setIp(instance.getIp());
            instanceNode.setInstanceName(instance.getInstanceName());
            // An instance whose IP matches no server in the cluster gets a node with no host id
            // rather than failing the whole mapping.
            if (ip2BinlogServerMap.containsKey(instance.getIp())) {
                instanceNode.setHostId(ip2BinlogServerMap.get(instance.getIp()).getHostId());
            }
            instanceNode.setRole(instance.getRole());
            instanceNode.setStatus(instance.getStatus());

            // Dump count and start position live in the instance's stored info JSON; when that
            // JSON is null or empty both fields stay unset.
            if (!StringUtils.isEmpty(instance.getBinlogInstanceInfoJson())) {
                BinlogInstanceInfo binlogInstanceInfo = instance.getBinlogInstanceInfo();
                instanceNode.setDumpCount(binlogInstanceInfo.getDumpCount());
                instanceNode.setBinlogStartPosition(binlogInstanceInfo.getBinlogStartPosition());
            }
            instanceNode.setCreateTime(instance.getCreateTime());

            // The data directory is derived from the cluster install path and the instance name,
            // e.g. install path /opt/binlog and instance name inst1 give
            // /opt/binlog/run/inst1/data.
            String binlogFilePath = String.format("%s/run/%s/data",
                    binlogCluster.getInstallAttributes().getInstallPath(),
                    instance.getInstanceName());
            instanceNode.setBinlogFilePath(binlogFilePath);
            return instanceNode;
        }).collect(Collectors.toList());

        builder.nodes(binlogInstanceNodes);

        // Attached proxy clusters are copied as id and name pairs only.
        List<BinlogInstance.BinlogInstanceObproxyCluster> obproxyClusters = entity.getObproxyClusters().stream()
                .map(e -> new BinlogInstance.BinlogInstanceObproxyCluster(e.getObproxyClusterId(),
                        e.getObproxyClusterName()))
                .collect(Collectors.toList());
        builder.obproxyClusters(obproxyClusters);

        return builder.build();
    }

    /**
     * Checks run in a fixed order and each throws through illegalArgs on failure: the cluster must
     * be RUNNING, the instance must be STOPPED, FAILED or OFFLINE, and the server hosting it must
     * exist in the cluster and be RUNNING. No status is written until all checks pass.
     */
    public TaskInstance startBinlogInstance(Long binlogClusterId, String instanceName) {
        // Check status of binlog cluster
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        illegalArgs(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID, binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        // Check status of binlog instance
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);

        // Only stopped or failed states can be started; an instance that is RUNNING or already
        // STARTING is rejected here, which keeps two start tasks from being queued for the same
        // instance.
        List<TenantBinlogServiceStatus> allowStartStatusList =
                Arrays.asList(TenantBinlogServiceStatus.STOPPED, TenantBinlogServiceStatus.FAILED,
                        TenantBinlogServiceStatus.OFFLINE);
        illegalArgs(allowStartStatusList.contains(binlogInstanceEntity.getStatus()),
                BINLOG_INSTANCE_STATUS_INVALID, binlogInstanceEntity.getInstanceName(),
                binlogInstanceEntity.getStatus(), allowStartStatusList);

        // Check status of located host the binlog instance on
        String locatedBinlogServerIp = binlogInstanceEntity.getIp();
        // The host is found by comparing the instance IP with each server IP ignoring case; the
        // instance row stores only the IP, not a server id.
        Optional<BinlogServerEntity> locatedServer = binlogClusterEntity.getServers().stream()
                .filter(server -> locatedBinlogServerIp.equalsIgnoreCase(server.getIp())).findAny();
        illegalArgs(locatedServer.isPresent(), BINLOG_SERVER_IP_NOT_FOUND, locatedBinlogServerIp);

        BinlogServerStatus locatedServerStatus = locatedServer.get().getStatus();
        // A host that is not RUNNING is rejected, since the start task would have to act on that
        // host.
        illegalArgs(BinlogServerStatus.RUNNING.equals(locatedServerStatus), BINLOG_SERVER_STATUS_INVALID,
                locatedBinlogServerIp, locatedServerStatus, "RUNNING");

        // If the start binlog instance are master, update binlog service status as STARTING
        boolean isMasterInstance = BinlogInstanceRole.MASTER.equals(binlogInstanceEntity.getRole());
        ObTenantBinlogServiceEntity obTenantBinlogServiceEntity = binlogInstanceEntity.getObTenantBinlogService();
        if (isMasterInstance) {
            binlogDaoManager.updateTenantBinlogServiceStatus(obTenantBinlogServiceEntity.getTenantId(),
                    TenantBinlogServiceStatus.STARTING);
        }
        // The cluster is marked OPERATING and the instance STARTING before submission, so a second
        // call that arrives in the meantime fails the RUNNING cluster check above.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        binlogDaoManager.updateBinlogInstanceStatus(binlogInstanceEntity.getId(), TenantBinlogServiceStatus.STARTING);

        // Create context
        Context context = new Context();
        context.put(BINLOG_CLUSTER_ID, binlogClusterId);
        context.put(SERVICE_NAME, binlogClusterEntity.getName());
        context.put(BINLOG_INSTANCE_NAME, instanceName);
        context.put(TENANT_ID, obTenantBinlogServiceEntity.getTenantId());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.TENANT.getValue());

        // Build start binlog instance task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Start binlog instance");
        // Nodes run in chain order: prepare, start the process, record the instance status, then
        // the tenant service status only when isMasterInstance is true, then the cluster status.
        templateBuilder.addNode(new PrepareStartBinlogInstanceTask())
                .andThen(new StartBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceStatusTask())
                .andThen(new UpdateTenantBinlogServiceStatusTask(), isMasterInstance)
                .andThen(new UpdateBinlogClusterStatusTask());

        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Mirror of startBinlogInstance with the opposite allowed states: the instance must be
     * RUNNING, UNAVAILABLE or GRAYSCALE, and the transitional status written is STOPPING.
     */
    public TaskInstance stopBinlogInstance(Long binlogClusterId, String instanceName) {
        // Check status of binlog cluster
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        illegalArgs(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID, binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        // Check status of binlog instance
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);
        // States that have no running process to stop, such as STOPPED or FAILED, are rejected by
        // this list.
        List<TenantBinlogServiceStatus> allowStopStatusList =
                Arrays.asList(TenantBinlogServiceStatus.RUNNING, TenantBinlogServiceStatus.UNAVAILABLE,
                        TenantBinlogServiceStatus.GRAYSCALE);
        illegalArgs(allowStopStatusList.contains(binlogInstanceEntity.getStatus()),
                BINLOG_INSTANCE_STATUS_INVALID, binlogInstanceEntity.getInstanceName(),
                binlogInstanceEntity.getStatus(), allowStopStatusList);

        // Check status of located host the binlog instance on
        String locatedBinlogServerIp = binlogInstanceEntity.getIp();
        // Same host lookup as start: the instance IP is matched against the cluster's servers
        // ignoring case, and the host must be RUNNING.
        Optional<BinlogServerEntity> locatedServer = binlogClusterEntity.getServers().stream()
                .filter(server -> locatedBinlogServerIp.equalsIgnoreCase(server.getIp())).findAny();
        illegalArgs(locatedServer.isPresent(), BINLOG_SERVER_IP_NOT_FOUND, locatedBinlogServerIp);

        BinlogServerStatus locatedServerStatus = locatedServer.get().getStatus();
        illegalArgs(BinlogServerStatus.RUNNING.equals(locatedServerStatus), BINLOG_SERVER_STATUS_INVALID,
                locatedBinlogServerIp, locatedServerStatus, "RUNNING");

        // If the stop binlog instance are master, update binlog service status as STOPPING
        boolean isMasterInstance = BinlogInstanceRole.MASTER.equals(binlogInstanceEntity.getRole());
        ObTenantBinlogServiceEntity obTenantBinlogServiceEntity = binlogInstanceEntity.getObTenantBinlogService();
        // As with start, only stopping the master moves the tenant service to STOPPING.
        if (isMasterInstance) {
            binlogDaoManager.updateTenantBinlogServiceStatus(obTenantBinlogServiceEntity.getTenantId(),
                    TenantBinlogServiceStatus.STOPPING);
        }
        // Cluster OPERATING plus instance STOPPING block other operations on this cluster until
        // the task chain finishes.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        binlogDaoManager.updateBinlogInstanceStatus(binlogInstanceEntity.getId(), TenantBinlogServiceStatus.STOPPING);

        // Create context
        Context context = new Context();
        context.put(BINLOG_CLUSTER_ID, binlogClusterId);
        context.put(SERVICE_NAME, binlogClusterEntity.getName());
        context.put(BINLOG_INSTANCE_NAME, instanceName);
        context.put(TENANT_ID, obTenantBinlogServiceEntity.getTenantId());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.TENANT.getValue());

        // Build stop binlog instance task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Stop binlog instance");
        // Prepare, stop, then the status nodes; the tenant service node is included only for the
        // master.
        templateBuilder.addNode(new PrepareStopBinlogInstanceTask())
                .andThen(new StopBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceStatusTask())
                .andThen(new UpdateTenantBinlogServiceStatusTask(), isMasterInstance)
                .andThen(new UpdateBinlogClusterStatusTask());

        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Accepts the same states as stop, because a restart begins by stopping a running instance;
     * the transitional status written is RESTARTING.
     */
    public TaskInstance restartBinlogInstance(Long binlogClusterId, String instanceName) {
        // Check status of binlog cluster
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        illegalArgs(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID, binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        // Check status of binlog instance
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);
        List<TenantBinlogServiceStatus> allowRestartStatusList =
                Arrays.asList(TenantBinlogServiceStatus.RUNNING, TenantBinlogServiceStatus.UNAVAILABLE,
                        TenantBinlogServiceStatus.GRAYSCALE);
        illegalArgs(allowRestartStatusList.contains(binlogInstanceEntity.getStatus()),
                BINLOG_INSTANCE_STATUS_INVALID, binlogInstanceEntity.getInstanceName(),
                binlogInstanceEntity.getStatus(), allowRestartStatusList);

        // Check status of located host the binlog instance on
        String locatedBinlogServerIp = binlogInstanceEntity.getIp();
        // Same host lookup and RUNNING requirement as start and stop.
        Optional<BinlogServerEntity> locatedServer = binlogClusterEntity.getServers().stream()
                .filter(server -> locatedBinlogServerIp.equalsIgnoreCase(server.getIp())).findAny();
        illegalArgs(locatedServer.isPresent(), BINLOG_SERVER_IP_NOT_FOUND, locatedBinlogServerIp);

        BinlogServerStatus locatedServerStatus = locatedServer.get().getStatus();
        illegalArgs(BinlogServerStatus.RUNNING.equals(locatedServerStatus), BINLOG_SERVER_STATUS_INVALID,
                locatedBinlogServerIp, locatedServerStatus, "RUNNING");

        // If the restart binlog instance are master, update binlog service status as RESTARTING
        boolean isMasterInstance = BinlogInstanceRole.MASTER.equals(binlogInstanceEntity.getRole());
        ObTenantBinlogServiceEntity obTenantBinlogServiceEntity = binlogInstanceEntity.getObTenantBinlogService();
        // Only a master restart changes the tenant service status, to RESTARTING.
        if (isMasterInstance) {
            binlogDaoManager.updateTenantBinlogServiceStatus(obTenantBinlogServiceEntity.getTenantId(),
                    TenantBinlogServiceStatus.RESTARTING);
        }
        // Same blocking writes as the other lifecycle calls: cluster OPERATING, instance
        // RESTARTING.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);
        binlogDaoManager.updateBinlogInstanceStatus(binlogInstanceEntity.getId(), TenantBinlogServiceStatus.RESTARTING);

        // Create context
        Context context = new Context();
        context.put(BINLOG_CLUSTER_ID, binlogClusterId);
        context.put(SERVICE_NAME, binlogClusterEntity.getName());
        context.put(BINLOG_INSTANCE_NAME, instanceName);
        context.put(TENANT_ID, obTenantBinlogServiceEntity.getTenantId());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.TENANT.getValue());

        // Build restart binlog instance task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Restart binlog instance");
        // A restart is a stop node followed by a start node in one chain, using the same status
        // nodes as start and stop, so both steps run under one submitted task.
        templateBuilder.addNode(new PrepareRestartTenantBinlogServiceTask())
                .andThen(new StopBinlogInstanceTask())
                .andThen(new StartBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceStatusTask())
                .andThen(new UpdateTenantBinlogServiceStatusTask(), isMasterInstance)
                .andThen(new UpdateBinlogClusterStatusTask());

        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Writes all four throttle variables on the binlog side. The instance lookup runs first only
     * so an unknown instance fails before anything is sent; validation then runs before any write,
     * so an out-of-range value stops the call before the first variable is set.
     */
    public void configureBinlogInstanceThrottle(Long binlogClusterId, String instanceName,
            BinlogInstanceThrottleRequest request) {

        binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);

        // Validate request parameters
        validateBinlogInstanceThrottleRequest(request);

        // Configure throttle
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        // Rates are passed as given, while the IOPS values arrive in MiB and are multiplied by
        // 1024 * 1024, e.g. 10 becomes 10485760; the validated maximum of 1024 becomes 1073741824,
        // well inside long range.
        binlogOperator.setInstanceVariable(instanceName,
                THROTTLE_DUMP_RPS_VARIABLE_NAME, request.getThrottleDumpRps());
        binlogOperator.setInstanceVariable(instanceName,
                THROTTLE_DUMP_IOPS_VARIABLE_NAME, request.getThrottleDumpIops() * 1024 * 1024);
        binlogOperator.setInstanceVariable(instanceName,
                THROTTLE_CONVERT_RPS_VARIABLE_NAME, request.getThrottleConvertRps());
        binlogOperator.setInstanceVariable(instanceName,
                THROTTLE_CONVERT_IOPS_VARIABLE_NAME, request.getThrottleConvertIops() * 1024 * 1024);
    }

    /**
     * Reads the four throttle variables back; any variable the binlog side does not return leaves
     * its field unset on the result instead of failing.
     */
    public BinlogInstanceThrottle getBinlogInstanceThrottle(Long binlogClusterId, String instanceName) {

        binlogDaoManager.nullSafeGetBinlogInstance(binlogClusterId, instanceName);

        BinlogInstanceThrottle throttle = new BinlogInstanceThrottle();
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        // Get dump_rps
        Optional<BinlogVariable> dumpRps = binlogOperator.getInstanceVariable(THROTTLE_DUMP_RPS_VARIABLE_NAME,
                instanceName);
        // Values come back as strings and are parsed as longs, so a non-numeric value throws
        // NumberFormatException.
        dumpRps.ifPresent(variable -> throttle.setThrottleDumpRps(Long.valueOf(variable.getValue())));

        // Get dump_iops
        Optional<BinlogVariable> dumpIops = binlogOperator.getInstanceVariable(THROTTLE_DUMP_IOPS_VARIABLE_NAME,
                instanceName);
        if (dumpIops.isPresent()) {
            // The stored byte value is divided back to MiB with integer division, so anything not
            // a whole number of MiB is truncated, e.g. 1500000 reads as 1.
            Long dumpIopsMb = Long.parseLong(dumpIops.get().getValue()) / 1024 / 1024;
            throttle.setThrottleDumpIops(dumpIopsMb);
        }

        // Get convert_rps
        Optional<BinlogVariable> convertRps = binlogOperator.getInstanceVariable(THROTTLE_CONVERT_RPS_VARIABLE_NAME,
                instanceName);
        convertRps.ifPresent(variable -> throttle.setThrottleConvertRps(Long.valueOf(variable.getValue())));

        // Get convert_iops
        Optional<BinlogVariable> convertIops = binlogOperator.getInstanceVariable(
                THROTTLE_CONVERT_IOPS_VARIABLE_NAME, instanceName);
        if (convertIops.isPresent()) {
            // Same MiB conversion and truncation as the dump IOPS value.
            Long convertIopsMb = Long.parseLong(convertIops.get().getValue()) / 1024 / 1024;
            throttle.setThrottleConvertIops(convertIopsMb);
        }

        return throttle;
    }

    /**
     * Lists the current dump connections of an instance; any failure, from building the operator
     * or from listing, is logged at info level and returned as an empty list, so callers cannot
     * tell an error from an instance with no dumps.
     */
    public List<BinlogInstanceDump> listBinlogInstanceDumps(Long binlogClusterId, String instanceName) {
        List<BinlogDump> dumps;
        try {
            BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
            dumps = operator.listDumps(instanceName);
        } catch (Exception e) {
            log.info("failed to list binlog instance dumps, binlogClusterId={}, "
                    + "instanceName={}, error message={}", binlogClusterId, instanceName, e.getMessage());
            dumps = Collections.emptyList();
        }
        return dumps.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Field renames from the SDK dump to the API model: user becomes username, host becomes the
     * proxy address, real host becomes the client, and the SDK's eps value is exposed as dump RPS.
     */
    private BinlogInstanceDump mapToModel(BinlogDump dump) {
        BinlogInstanceDump model = new BinlogInstanceDump();
        model.setDumpId(dump.getId());
        model.setUsername(dump.getUser());
        model.setObproxyAddress(dump.getHost());
        model.setClient(dump.getRealHost());
        model.setDumpPosition(dump.getDumpPosition());
        model.setDumpDelay(dump.getDumpDelay());
        model.setDumpRps(dump.getDumpEps());
        model.setDumpIops(dump.getDumpIops());
        return model;
    }

    public void closeBinlogInstanceDump(Long binlogClusterId, String instanceName, String dumpId) {}

    /**
     * Runs synchronously, with no task: the instance must be a slave, its service must have more
     * than one instance, and its host must be in the cluster and RUNNING. The binlog side drop
     * runs before the metadb row is deleted, so if the drop throws the row remains.
     */
    public void deleteBinlogInstance(Long clusterId, String instanceName) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(clusterId, instanceName);

        // only support to delete slave instance
        illegalArgs(BinlogInstanceRole.SLAVE.equals(binlogInstanceEntity.getRole()),
                BINLOG_INSTANCE_NOT_ALLOWED_DELETE_MASTER, instanceName);

        // Instances are counted per owning service; size > 1 means at least one other instance
        // stays after the delete, e.g. a service with only this one instance is rejected.
        List<BinlogInstanceEntity> binlogInstances =
                binlogDaoManager.listBinlogInstancesByServiceId(binlogInstanceEntity.getObTenantBinlogService().getId());
        illegalArgs(binlogInstances.size() > 1, BINLOG_INSTANCE_NOT_ALLOWED_DELETE_LAST_INSTANCE);

        // Check status of located host the binlog instance on
        String locatedServerIp = binlogInstanceEntity.getIp();
        // Same case-insensitive host lookup as the lifecycle calls; the drop needs a RUNNING host.
        Optional<BinlogServerEntity> locatedServer = binlogClusterEntity.getServers().stream()
                .filter(server -> locatedServerIp.equalsIgnoreCase(server.getIp())).findAny();
        illegalArgs(locatedServer.isPresent(), BINLOG_SERVER_IP_NOT_FOUND, locatedServerIp);

        BinlogServerStatus locatedServerStatus = locatedServer.get().getStatus();
        illegalArgs(BinlogServerStatus.RUNNING.equals(locatedServerStatus), BINLOG_SERVER_STATUS_INVALID,
                locatedServerIp, locatedServerStatus, "RUNNING");

        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(clusterId);

        // drop the slave instance
        binlogOperator.dropBinlogInstance(binlogInstanceEntity.getInstanceName());

        // remove the instance from metadb
        binlogDaoManager.deleteBinlogInstance(binlogInstanceEntity.getId());

        // Reported only after both the drop and the metadb delete succeeded; the alarm call cannot
        // fail this method.
        infoOperationResult("Delete binlog instance", binlogInstanceEntity);
    }

    /**
     * The metadb status writes and the task submission share one transaction, so an exception from
     * any of them, checked or not, rolls back the OPERATING and SWITCH_MASTER marks.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance switchMasterBinlogInstance(Long clusterId, String instanceName, boolean force) {
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(clusterId);
        BinlogInstanceEntity binlogInstanceEntity =
                binlogDaoManager.nullSafeGetBinlogInstance(clusterId, instanceName);
        // Only a slave can be switched to master; the role check runs before the cluster check, so
        // a master name is rejected even on a busy cluster.
        illegalArgs(BinlogInstanceRole.SLAVE.equals(binlogInstanceEntity.getRole()),
                BINLOG_INSTANCE_ROLE_INVALID, instanceName, binlogInstanceEntity.getRole(), BinlogInstanceRole.SLAVE);
        // The cluster check uses unExpected rather than illegalArgs, so a non-RUNNING cluster
        // raises a different kind of error than the other checks here.
        unExpected(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()),
                BINLOG_CLUSTER_STATUS_INVALID, binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(), "RUNNING");
        TenantBinlogServiceStatus currentInstanceStatus = binlogInstanceEntity.getStatus();
        // Unlike stop and restart, only RUNNING is accepted; UNAVAILABLE and GRAYSCALE slaves
        // cannot be promoted.
        illegalArgs(TenantBinlogServiceStatus.RUNNING.equals(currentInstanceStatus),
                BINLOG_INSTANCE_STATUS_INVALID, instanceName,
                currentInstanceStatus, TenantBinlogServiceStatus.RUNNING);

        // update cluster status as OPERATING and instance status as SWITCH_MASTER
        binlogDaoManager.updateClusterStatus(clusterId, BinlogClusterStatus.OPERATING);

        // The instance status is updated by name and cluster id here rather than by row id as in
        // the other lifecycle calls.
        binlogDaoManager.updateBinlogInstanceStatus(instanceName,
                clusterId, TenantBinlogServiceStatus.SWITCH_MASTER);

        // create task context
        Context context = new Context();
        context.put(BINLOG_CLUSTER_ID, clusterId);
        context.put(BINLOG_INSTANCE_NAME, instanceName);
        // The force flag is passed to the tasks through the context; this method itself does not
        // read it.
        context.put(TENANT_ID, binlogInstanceEntity.getObTenantBinlogService().getTenantId());
        context.put(BINLOG_INSTANCE_SWITCH_MASTER_FORCE, force);

        // build switch master task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Switch master binlog instance");
        // Prepare, switch, then record the new master and slave info before the instance and
        // cluster status nodes; no tenant service status node is part of this chain.
        templateBuilder.addNode(new PrepareSwitchMasterBinlogInstanceTask())
                .andThen(new SwitchMasterBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceInfoWhenSwitchMasterTask())
                .andThen(new UpdateBinlogInstanceStatusTask())
                .andThen(new UpdateBinlogClusterStatusTask());

        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Checks the request, the replica limit, the target servers and the cluster state, marks the
     * cluster OPERATING, then hands the tasks target strings of the form ip-count. Each entry in
     * the request names a binlog server and how many instances to add there.
     */
    public TaskInstance addBinlogInstances(Long binlogClusterId, AddBinlogInstanceRequest request) {

        // A null request or an empty parameter list is rejected, and so is any entry with a count
        // of zero or less.
        illegalArgs(request != null && !CollectionUtils.isEmpty(request.getAddInstanceParamList()),
                COMMON_ILLEGAL_ARGUMENT, "binlog instance list to be added");
        List<AddBinlogInstanceRequest.AddInstanceParam> addInstanceParamList = request.getAddInstanceParamList();
        illegalArgs(addInstanceParamList.stream().allMatch(param -> param.getInstanceCount() > 0),
                COMMON_ILLEGAL_ARGUMENT, "The count of added binlog instances");

        Long tenantId = request.getTenantId();
        // The tenant must already have a binlog service; otherwise newException builds the
        // not-found error for that tenant id.
        Optional<ObTenantBinlogServiceEntity> tenantBinlogService =
                binlogDaoManager.getTenantBinlogService(tenantId);
        Long tenantBinlogServiceId = tenantBinlogService.map(ObTenantBinlogServiceEntity::getId)
                .orElseThrow(() -> newException(BINLOG_TENANT_SERVICE_TENANT_ID_NOT_FOUND, tenantId));
        List<BinlogInstanceEntity> binlogInstanceEntities =
                binlogDaoManager.listBinlogInstancesByServiceId(tenantBinlogServiceId);
        // The maximum number of binlog instances for each tenant is OcpConstant.TENANT_BINLOG_REPLICA_MAX_COUNT
        long totalInstanceCount =
                addInstanceParamList.stream().mapToLong(AddBinlogInstanceRequest.AddInstanceParam::getInstanceCount)
                        .sum();
        // Requested counts plus existing instances must not exceed the per-tenant maximum, e.g. 2
        // existing instances and requests of 1 and 2 give 5, which must be <=
        // OcpConstant.TENANT_BINLOG_REPLICA_MAX_COUNT.
        illegalArgs(totalInstanceCount + binlogInstanceEntities.size() <= OcpConstant.TENANT_BINLOG_REPLICA_MAX_COUNT,
                BINLOG_INSTANCE_REPLICATE_NUMBER_LIMIT);

        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        List<Long> binlogServerIdsParam = addInstanceParamList.stream()
                .map(AddBinlogInstanceRequest.AddInstanceParam::getBinlogServerId)
                .collect(Collectors.toList());
        // Keeps only servers of this cluster whose ids were requested; the check below then
        // requires every requested id to be among them, so an id from another cluster or an
        // unknown id is rejected.
        List<BinlogServerEntity> targetBinlogServerEntityList = binlogClusterEntity.getServers()
                .stream()
                .filter(binlogServerEntity -> binlogServerIdsParam.contains(binlogServerEntity.getId()))
                .collect(Collectors.toList());
        illegalArgs(binlogServerIdsParam.stream().allMatch(id -> targetBinlogServerEntityList.stream()
                        .anyMatch(server -> server.getId().equals(id))),
                COMMON_ILLEGAL_ARGUMENT, "binlog server id");
        // The cluster check uses require, and it runs after the server checks, so an unknown
        // server id is reported first even on a cluster that is not RUNNING.
        require(BinlogClusterStatus.RUNNING.equals(binlogClusterEntity.getStatus()), BINLOG_CLUSTER_STATUS_INVALID,
                binlogClusterEntity.getName(), binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);
        // Every target server must be RUNNING; the error lists the IPs and statuses of all target
        // servers, not only the failing ones.
        illegalArgs(targetBinlogServerEntityList.stream()
                        .allMatch(entity -> BinlogServerStatus.RUNNING.equals(entity.getStatus())),
                BINLOG_SERVER_STATUS_INVALID, targetBinlogServerEntityList.stream().
                        map(BinlogServerEntity::getIp).collect(Collectors.toList()),
                targetBinlogServerEntityList.stream().
                        map(BinlogServerEntity::getStatus).collect(Collectors.toList()),
                BinlogServerStatus.RUNNING);

        // update binlog cluster status as OPERATING
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.OPERATING);

        // 组装逻辑
        Map<Long, Integer> addInstanceParamMap = request.getAddInstanceParamList().stream()
                .collect(Collectors.toMap(AddBinlogInstanceRequest.AddInstanceParam::getBinlogServerId,
                        AddBinlogInstanceRequest.AddInstanceParam::getInstanceCount));
        // The names that exist before the add are passed on as BINLOG_INSTANCE_NAMES in the
        // context.
        List<String> currentBinlogInstance = binlogInstanceEntities.stream()
                .map(BinlogInstanceEntity::getInstanceName).collect(Collectors.toList());

        // Current binlog instance count on each host
        Map<String, Long> currentCountMap = binlogInstanceEntities.stream()
                .collect(Collectors.groupingBy(BinlogInstanceEntity::getIp, Collectors.counting()));

        List<String> targetBinlogInstances =
                addInstanceParamMap.entrySet().stream().map(entry -> {
                    Long binlogServerId = entry.getKey();
                    Integer addedCount = entry.getValue();
                    // The server is looked up again by id from the metadb, and nullSafeGetServer
                    // throws if it no longer exists.
                    String ip = binlogDaoManager.nullSafeGetServer(binlogServerId).getIp();
                    Long currentCount = currentCountMap.getOrDefault(ip, 0L);
                    return ip + "-" + (currentCount + addedCount);
                }).collect(Collectors.toList());

        // create task context
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        context.put(ContextKey.BINLOG_CLUSTER_ID, binlogClusterId);
        context.putList(ContextKey.TARGET_BINLOG_INSTANCE_COUNT, targetBinlogInstances);
        context.putList(ContextKey.BINLOG_INSTANCE_NAMES, currentBinlogInstance);

        // build add binlog instances task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Add binlog instance");
        // Prepare, add the instances, record their info, then their statuses, and finally the
        // cluster status, which was set to OPERATING above.
        templateBuilder.addNode(new PrepareAddBinlogInstanceTask())
                .andThen(new AddBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceInfoWhenAddBinlogInstanceTask())
                .andThen(new UpdateBinlogInstanceStatusWhenAddBinlogInstanceTask())
                .andThen(new UpdateBinlogClusterStatusTask());

        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Checks the four throttle values in a fixed order (convert IOPS, convert RPS, dump IOPS, dump
     * RPS); the first bad value throws with its variable name as the argument, and null counts as
     * invalid. Bounds are inclusive: 0 is allowed, as are exactly 1024 MiB for IOPS and exactly
     * rpsMax for RPS.
     */
    private void validateBinlogInstanceThrottleRequest(BinlogInstanceThrottleRequest request) {
        long rpsMax = 4294967295L;
        // IOPS limits are in MiB, the unit the request uses, before
        // configureBinlogInstanceThrottle scales them to bytes.
        long iopsMiBMax = 1024L;

        Long convertIops = request.getThrottleConvertIops();
        illegalArgs(convertIops != null && convertIops >= 0 && convertIops <= iopsMiBMax,
                COMMON_ILLEGAL_ARGUMENT, THROTTLE_CONVERT_IOPS_VARIABLE_NAME);

        Long convertRps = request.getThrottleConvertRps();
        illegalArgs(convertRps != null && convertRps >= 0 && convertRps <= rpsMax,
                COMMON_ILLEGAL_ARGUMENT, THROTTLE_CONVERT_RPS_VARIABLE_NAME);

        Long dumpIops = request.getThrottleDumpIops();
        illegalArgs(dumpIops != null && dumpIops >= 0 && dumpIops <= iopsMiBMax,
                COMMON_ILLEGAL_ARGUMENT, THROTTLE_DUMP_IOPS_VARIABLE_NAME);

        Long dumpRps = request.getThrottleDumpRps();
        illegalArgs(dumpRps != null && dumpRps >= 0 && dumpRps <= rpsMax,
                COMMON_ILLEGAL_ARGUMENT, THROTTLE_DUMP_RPS_VARIABLE_NAME);
    }

    /**
     * Sends a success notice for a synchronous operation; if the tenant cannot be resolved nothing
     * is sent at all.
     */
    private void infoOperationResult(String operationName, BinlogInstanceEntity instance) {
        ObTenantBinlogServiceEntity service = instance.getObTenantBinlogService();
        Optional<Tenant> tenant = tenantService.tryGetTenant(service.getTenantId());
        if (!tenant.isPresent()) {
            return;
        }
        // Cluster details come from the instance's cluster, tenant details from TenantService, and
        // the instance name fills the binlog instance id field; the result is always marked
        // successful, since this is only called once the operation has completed.
        CreateAlarmParams params = CreateAlarmParams.builder()
                .binlogClusterId(instance.getBinlogCluster().getId())
                .binlogClusterName(instance.getBinlogCluster().getName())
                .binlogInstanceId(instance.getInstanceName())
                .obTenantId(tenant.get().getId())
                .tenantName(tenant.get().getName())
                .obClusterId(tenant.get().getClusterId())
                .clusterName(tenant.get().getClusterName())
                .operator(authenticationFacade.currentUserName())
                .successful(true)
                .failedReason("success")
                .operationName(operationName)
                .build();
        // Any failure of the notice is logged and swallowed, so it never turns an operation that
        // has already completed into an error for the caller.
        try {
            operationAlarmService.infoOperationResult(params);
            log.info("Info binlog instance operation result, operationName={}, instanceName={}", operationName,
                    instance.getInstanceName());
        } catch (Exception ex) {
            log.error("Info binlog instance operation result failed, cause ", ex);
        }
    }
}
