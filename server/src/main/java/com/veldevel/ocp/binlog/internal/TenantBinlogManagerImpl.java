/*
 * Activates, modifies and deactivates a tenant's binlog service, and reads its current state back.
 * The read path loads the service row from metadata, maps it to a model, then adds live parameters
 * and resource stats from the binlog cluster. Each write path validates the tenant, the request
 * and the stored service state, fills a shared task Context and submits a chain of task nodes that
 * do the actual work. Activation also writes the service row and its obproxy links in the same
 * transaction, before the task is submitted. Parameter values go through unit conversion: hours
 * and GiB in requests, seconds and bytes in the binlog instance.
 */
package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus.CREATING;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_REPLICATE_NUMBER_LIMIT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_STATUS_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_INSTANCE_STATUS_OPERATING;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_TENANT_SERVICE_ALREADY_EXISTS;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_TENANT_SERVICE_CLUSTER_NOT_IN_OB_LINKS;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BINLOG_TENANT_SERVICE_TENANT_MODE_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.TenantBinlogManager;
import com.veldevel.ocp.binlog.internal.checker.BinlogStartScnChecker;
import com.veldevel.ocp.binlog.internal.task.ClearObproxyBinlogParameterTask;
import com.veldevel.ocp.binlog.internal.task.CreateClusterCdcroUserTask;
import com.veldevel.ocp.binlog.internal.task.CreateTenantBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.DeleteTenantBinlogServiceInfoTask;
import com.veldevel.ocp.binlog.internal.task.DeleteTenantBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareCreateTenantBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.PrepareModifyTenantBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.SetBinlogInstanceParameterTask;
import com.veldevel.ocp.binlog.internal.task.SetObproxyBinlogParameterTask;
import com.veldevel.ocp.binlog.internal.task.UpdateBinlogInstanceInfoWhenActiveBinlogServiceTask;
import com.veldevel.ocp.binlog.internal.task.UpdateClusterCdcroUserInfoTask;
import com.veldevel.ocp.binlog.internal.task.UpdateTenantBinlogServiceObproxyClusterInfoTask;
import com.veldevel.ocp.binlog.internal.task.UpdateTenantBinlogServiceStatusTask;
import com.veldevel.ocp.binlog.internal.task.UpdateTenantBinlogServiceStatusWhenCreateTask;
import com.veldevel.ocp.binlog.internal.task.WaitTenantBinlogServiceActiveTask;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckContext;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.BinlogInstanceResourceStats;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.model.TenantBinlogServiceKey;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.binlogsdk.model.BinlogVariable;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.WaitNode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class TenantBinlogManagerImpl implements TenantBinlogManager {

    /**
     * Metadata access for binlog clusters, tenant services, obproxy links and instances; every
     * validation here reads state through it.
     */
    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * Builds a client for one binlog cluster by id; used only on the read path to fetch live
     * instance variables.
     */
    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    @Autowired
    private BinlogResourceStatService binlogResourceStatService;

    /**
     * Turns a requested start datetime into a start SCN value for activation, and runs the
     * separate start-SCN precheck.
     */
    @Autowired
    private BinlogStartScnChecker binlogStartScnChecker;

    @Autowired
    private I18nService i18nService;

    @Override
    public TenantBinlogService getTenantBinlogService(Long tenantId) {
        // No service row yields null rather than an empty model, so callers must handle null.
        Optional<ObTenantBinlogServiceEntity> serviceEntity = binlogDaoManager.getTenantBinlogService(tenantId);
        if (!serviceEntity.isPresent()) {
            return null;
        }
        TenantBinlogService tenantBinlogService = mapToModel(serviceEntity.get());
        // Any failure talking to the binlog cluster, or parsing its values, is logged and
        // swallowed; the caller still gets the metadata fields, with the reserve hours, disk limit
        // and resource stats left unset.
        try {
            BinlogOperator binlogOperator =
                    binlogOperatorFactory.createBinlogOperator(serviceEntity.get().getBinlogCluster().getId());
            attachParameters(tenantBinlogService, binlogOperator);
            attachResourceStats(tenantBinlogService);
        } catch (Exception ex) {
            log.info("Can't get info from logproxy process, exception: ", ex);
        }

        return tenantBinlogService;
    }

    private void attachParameters(TenantBinlogService tenantBinlogService, BinlogOperator binlogOperator) {
        // The merge function keeps the first value when a variable name repeats; without it
        // Collectors.toMap would throw IllegalStateException on duplicate keys.
        Map<String, String> instanceParamMap = binlogOperator
                .listInstanceVariables(tenantBinlogService.getBinlogInstanceName())
                .stream()
                .collect(Collectors.toMap(BinlogVariable::getName, BinlogVariable::getValue, (v1, v2) -> v1));
        final String binlogExpireLogsSecondsKey = "binlog_expire_logs_seconds";
        if (instanceParamMap.containsKey(binlogExpireLogsSecondsKey)) {
            // Seconds become whole hours by integer division, so 604800 gives 168 and 5400 gives
            // 1, dropping the half hour. A non-numeric value throws NumberFormatException, which
            // the try block in getTenantBinlogService catches.
            long binlogExpireLogsSeconds = Long.parseLong((instanceParamMap.get(binlogExpireLogsSecondsKey)));
            tenantBinlogService.setBinlogFileReserveHours(binlogExpireLogsSeconds / 60 / 60);
        }

        final String binlogExpireLogsSizeKey = "binlog_expire_logs_size";
        if (instanceParamMap.containsKey(binlogExpireLogsSizeKey)) {
            long binlogExpireLogsSize = Long.parseLong((instanceParamMap.get(binlogExpireLogsSizeKey)));
            // Bytes become whole GiB by integer division: 10737418240 gives 10, and any size under
            // 1 GiB gives 0.
            tenantBinlogService.setBinlogFileDiskSizeLimit(binlogExpireLogsSize / 1024 / 1024 / 1024);
        }

    }

    private void attachResourceStats(TenantBinlogService tenantBinlogService) {
        Tenant tenant = tenantService.getTenant(tenantBinlogService.getTenantId());
        // Stats are keyed by binlog cluster id plus the tenant's OB cluster name and tenant name,
        // so the tenant is loaded again here to get those names.
        TenantBinlogServiceKey key = new TenantBinlogServiceKey(tenantBinlogService.getBinlogClusterId(),
                tenant.getClusterName(), tenant.getName());
        BinlogInstanceResourceStats resourceStats = binlogResourceStatService.getTenantBinlogServiceResourceStats(key);
        tenantBinlogService.setResourceStats(resourceStats);
    }

    /**
     * Metadata rows written by saveToMeta roll back if anything later in this method throws,
     * including task submission.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance activateTenantBinlogService(Long tenantId, ActivateTenantBinlogServiceRequest request) {
        OffsetDateTime binlogStartScnDateTime = request.getBinlogStartScnDateTime();
        //tenant & tenantMode validation
        Tenant tenant = tenantService.getTenant(tenantId);
        // Only MYSQL-mode tenants may have a binlog service; any other mode is rejected with the
        // tenant name and mode.
        illegalArgs(TenantMode.MYSQL.equals(tenant.getMode()), BINLOG_TENANT_SERVICE_TENANT_MODE_INVALID,
                tenant.getName(), tenant.getMode());
        // replica count validation
        if (request.getInstanceCount() != null) {
            // The replica count is optional; when given it must lie within the min and max
            // constants, inclusive, and when absent no count is put in the context.
            int instanceCount = request.getInstanceCount();
            illegalArgs(instanceCount >= OcpConstant.TENANT_BINLOG_REPLICA_MIN_COUNT
                            && instanceCount <= OcpConstant.TENANT_BINLOG_REPLICA_MAX_COUNT,
                    BINLOG_INSTANCE_REPLICATE_NUMBER_LIMIT);
        }
        // binlogStartScn validation
        Long startScnAvailable = null;
        // The start SCN is converted only when a datetime was supplied; otherwise
        // startScnAvailable stays null and no start-SCN keys reach the context.
        if (binlogStartScnDateTime != null) {
            startScnAvailable = binlogStartScnChecker.validateAndConvertStartScn(tenantId,
                    request.getBinlogStartScnDateTime());
        }
        // obproxy cluster validation
        checkObproxyClusterForTenantBinlogService(tenant, request.getObproxyClusterIdList());
        //binlog cluster validation
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(request.getBinlogClusterId());
        // The target binlog cluster must be RUNNING; the error carries its name, its current
        // status and the expected status.
        require(binlogClusterEntity.getStatus() == BinlogClusterStatus.RUNNING,
                BINLOG_CLUSTER_STATUS_INVALID, binlogClusterEntity.getName(),
                binlogClusterEntity.getStatus(), BinlogClusterStatus.RUNNING);

        //resource param validation
        Integer binlogFileDiskSizeLimit = request.getBinlogFileDiskSizeLimit();
        // Unlike the modify path, these two limits are compared without a null check, so both must
        // be supplied and positive here.
        illegalArgs(binlogFileDiskSizeLimit > 0,
                COMMON_ILLEGAL_ARGUMENT, "binlogFileDiskSizeLimit");
        Integer binlogFileReserveHours = request.getBinlogFileReserveHours();
        illegalArgs(binlogFileReserveHours > 0,
                COMMON_ILLEGAL_ARGUMENT, "binlogFileReserveHours");

        // tenant repeat create check
        boolean hasBinlogService = binlogDaoManager.getTenantBinlogService(tenantId).isPresent();
        // The duplicate check runs after all request validation and just before the insert, so a
        // rejected request never reaches the database.
        require(!hasBinlogService, BINLOG_TENANT_SERVICE_ALREADY_EXISTS, tenantId);
        // save service info to metadb
        ObTenantBinlogServiceEntity entity = saveToMeta(tenantId, request);
        // build context
        Context context = new Context();
        // Context values are stored as strings where the task side expects text, hence
        // String.valueOf.
        if (request.getInstanceCount() != null) {
            context.put(ContextKey.BINLOG_INSTANCE_REPLICATE_COUNT, String.valueOf(request.getInstanceCount()));
        }
        if (startScnAvailable != null) {
            // The start point goes in twice: as the converted SCN value and as the original
            // datetime text.
            context.put(ContextKey.BINLOG_INSTANCE_START_SCN_TIMESTAMP, String.valueOf(startScnAvailable));
            context.put(ContextKey.BINLOG_INSTANCE_START_SCN_DATETIME, request.getBinlogStartScnDateTime().toString());
        }
        // buildContext runs after saveToMeta so the new service row's generated id is available to
        // the tasks.
        buildContext(context, entity);
        context.putLongList(ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD, request.getObproxyClusterIdList());
        // Hours become seconds in long arithmetic: 24 gives 86400. The 60L literals keep the
        // product from overflowing int.
        context.put(ContextKey.BINLOG_FILE_RESERVE_HOURS, binlogFileReserveHours * 60L * 60L);
        // GiB become bytes: 10 gives 10737418240, which is beyond Integer.MAX_VALUE, so the long
        // literals are required.
        context.put(ContextKey.BINLOG_FILE_DISK_LIMIT, binlogFileDiskSizeLimit * 1024L * 1024L * 1024L);

        // create task
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Node order matters: the cdcro user is created before the service, the service must be
        // active before user and instance info are updated, and the status is finalized last. The
        // obproxy step is bound to the add-list key.
        templateBuilder.name("Create tenant binlog service")
                .addNode(new PrepareCreateTenantBinlogServiceTask())
                .andThen(new CreateClusterCdcroUserTask())
                .andThen(new CreateTenantBinlogServiceTask())
                .andThen(new WaitTenantBinlogServiceActiveTask())
                .andThen(new UpdateClusterCdcroUserInfoTask())
                .andThen(new UpdateBinlogInstanceInfoWhenActiveBinlogServiceTask())
                .andThen(new SetObproxyBinlogParameterTask(), ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD)
                .andThen(new UpdateTenantBinlogServiceStatusWhenCreateTask());
        Template template = templateBuilder.build();
        // Tagging with the tenant's id and name ties the task to that tenant as its object.
        TaskTag tag = TaskTag.builder()
                .objectType(TaskObjectType.OB_TENANT)
                .objectId(tenant.getId())
                .objectName(tenant.getName())
                .build();
        List<TaskTag> tagList = new ArrayList<>();
        tagList.add(tag);
        // Returns the submitted task instance; this method does not wait for the nodes to finish.
        return taskInstanceManager.submitManualTask(template, context, tagList);
    }

    @Override
    public TaskInstance deactivateTenantBinlogService(Long tenantId) {
        // Deactivation needs an existing service in a non-operation status and no instance of it
        // mid-operation. Unlike modify, it does not set the status to OPERATING itself.
        ObTenantBinlogServiceEntity binlogServiceEntity = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        validateStatusIn(binlogServiceEntity, TenantBinlogServiceStatus.nonOperationStatuses());
        validateNoOperatingInstance(binlogServiceEntity.getId());
        Context context = new Context();
        buildContext(context, binlogServiceEntity);
        // Every obproxy cluster currently linked to the service is queued for parameter clearing,
        // as string ids.
        List<String> obproxyClusterIds = binlogServiceEntity.getObproxyClusters().stream()
                .map(ObTenantBinlogServiceObproxyClusterEntity::getObproxyClusterId)
                .map(String::valueOf)
                .collect(Collectors.toList());
        context.putList(ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE, obproxyClusterIds);

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The binlog service is deleted first, then its metadata rows, then the obproxy parameters
        // for the ids queued above.
        templateBuilder.name("Delete tenant binlog service")
                .addNode(new DeleteTenantBinlogServiceTask())
                .andThen(new DeleteTenantBinlogServiceInfoTask())
                .andThen(new ClearObproxyBinlogParameterTask(), ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE);
        Template template = templateBuilder.build();
        // Only the tenant id is tagged; this path never loads the Tenant, so no object name is
        // set.
        TaskTag tag = TaskTag.builder()
                .objectType(TaskObjectType.OB_TENANT)
                .objectId(tenantId)
                .build();
        List<TaskTag> tagList = new ArrayList<>();
        tagList.add(tag);
        return taskInstanceManager.submitManualTask(template, context, tagList);
    }

    @Override
    public TaskInstance modifyTenantBinlogService(Long tenantId, ModifyTenantBinlogServiceRequest request) {
        // Obproxy checks come first and need the Tenant for its OB cluster id; an empty or null
        // list skips them.
        Tenant tenant = tenantService.getTenant(tenantId);
        checkObproxyClusterForTenantBinlogService(tenant, request.getObproxyClusterIdList());

        Integer binlogFileDiskSizeLimit = request.getBinlogFileDiskSizeLimit();
        // A null limit means leave it unchanged; a given value must be positive.
        illegalArgs(binlogFileDiskSizeLimit == null || binlogFileDiskSizeLimit > 0,
                COMMON_ILLEGAL_ARGUMENT, "binlogFileDiskSizeLimit");
        Integer binlogFileReserveHours = request.getBinlogFileReserveHours();
        illegalArgs(binlogFileReserveHours == null || binlogFileReserveHours > 0,
                COMMON_ILLEGAL_ARGUMENT, "binlogFileReserveHours");

        ObTenantBinlogServiceEntity binlogServiceEntity = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        validateStatusIn(binlogServiceEntity, TenantBinlogServiceStatus.nonOperationStatuses());
        validateNoOperatingInstance(binlogServiceEntity.getId());
        // OPERATING is written to metadata only after both the status check and the instance check
        // pass, and before the task is built.
        binlogDaoManager.updateTenantBinlogServiceStatus(tenantId, TenantBinlogServiceStatus.OPERATING);

        Context context = new Context();
        buildContext(context, binlogServiceEntity);

        // A null or empty obproxy list leaves the obproxy setup untouched. A non-empty list
        // replaces it: every currently linked cluster goes to the delete list and every requested
        // one to the add list, so an id in both is cleared and then set again.
        List<String> obproxyClustersToAdd = new ArrayList<>();
        if (request.getObproxyClusterIdList() != null) {
            obproxyClustersToAdd = request.getObproxyClusterIdList()
                    .stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
        }
        boolean modifyObproxyCluster = !obproxyClustersToAdd.isEmpty();
        if (modifyObproxyCluster) {
            context.putList(ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD, obproxyClustersToAdd);
            List<String> obproxyClustersToDelete = binlogServiceEntity.getObproxyClusters().stream()
                    .map(ObTenantBinlogServiceObproxyClusterEntity::getObproxyClusterId)
                    .map(String::valueOf)
                    .collect(Collectors.toList());
            context.putList(ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE, obproxyClustersToDelete);
        }
        List<String> parameterList = new ArrayList<>();
        if (binlogFileReserveHours != null) {
            // Each parameter is encoded as name|value with the value already in seconds; for
            // example 48 hours gives binlog_expire_logs_seconds|172800.
            parameterList.add("binlog_expire_logs_seconds" + "|" + (binlogFileReserveHours * 60L * 60L));
        }
        if (binlogFileDiskSizeLimit != null) {
            // The size is sent in bytes: 20 GiB gives binlog_expire_logs_size|21474836480.
            parameterList.add("binlog_expire_logs_size" + "|" + (binlogFileDiskSizeLimit * 1024L * 1024L * 1024L));
        }
        // The list is stored even when empty; that case is handled by the flag on the parameter
        // node below.
        context.putList(ContextKey.BINLOG_INSTANCE_PARAMETERS, parameterList);

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Modify tenant binlog service")
                .addNode(new PrepareModifyTenantBinlogServiceTask());
        // Clearing runs before setting, so clusters kept in the new list end up with parameters
        // set. A WaitNode follows each obproxy step, and the link rows are updated only after both
        // steps.
        if (modifyObproxyCluster) {
            templateBuilder.andThen(new ClearObproxyBinlogParameterTask(),
                            ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE)
                    .andThen(new WaitNode())
                    .andThen(new SetObproxyBinlogParameterTask(), ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD)
                    .andThen(new WaitNode())
                    .andThen(new UpdateTenantBinlogServiceObproxyClusterInfoTask());
        }
        // The second argument is false when neither limit was given. The status-update node is
        // added either way.
        templateBuilder.andThen(new SetBinlogInstanceParameterTask(), !parameterList.isEmpty())
                .andThen(new UpdateTenantBinlogServiceStatusTask());

        TaskTag tag = TaskTag.builder()
                .objectType(TaskObjectType.OB_TENANT)
                .objectId(tenantId)
                .build();
        List<TaskTag> tagList = new ArrayList<>();
        tagList.add(tag);
        Template template = templateBuilder.build();
        return taskInstanceManager.submitManualTask(template, context, tagList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTenantBinlogServiceInfo(Long tenantId) {
        // Removes only the service's metadata records, inside a transaction that rolls back on any
        // exception.
        binlogDaoManager.deleteTenantBinlogService(tenantId);
    }

    @Override
    public ActiveBinlogPreCheckResult activeTenantBinlogServicePreCheck(Long tenantId, ActiveBinlogPreCheckRequest request) {
        OffsetDateTime binlogStartScnDateTime = request.getBinlogStartScnDateTime();
        // Unlike activation, the precheck requires a start datetime, since checking that point is
        // its only purpose.
        illegalArgs(binlogStartScnDateTime != null, COMMON_ILLEGAL_ARGUMENT, "binlog start scn");
        ActiveBinlogPreCheckContext context = ActiveBinlogPreCheckContext.builder()
                .tenantId(tenantId)
                .binlogStartScnDateTime(binlogStartScnDateTime)
                .build();
        ActiveBinlogPreCheckResult result = binlogStartScnChecker.check(context);
        // Check messages are filled in the caller's locale before the result is returned.
        localizePrecheckResult(result);
        return result;
    }

    /**
     * The service row is saved first with status CREATING and the current user as creator. Each
     * obproxy link row then points at the saved entity, so the parent must exist before its links.
     */
    private ObTenantBinlogServiceEntity saveToMeta(Long tenantId, ActivateTenantBinlogServiceRequest request) {
        BinlogClusterEntity clusterEntity = binlogDaoManager.nullSafeGetCluster(request.getBinlogClusterId());
        ObTenantBinlogServiceEntity serviceEntity = ObTenantBinlogServiceEntity.builder()
                .tenantId(tenantId)
                .binlogCluster(clusterEntity)
                .creatorId(authenticationFacade.currentUserId())
                .status(CREATING)
                .build();
        ObTenantBinlogServiceEntity savedServiceEntity = binlogDaoManager.save(serviceEntity);
        for (Long obproxyClusterId : request.getObproxyClusterIdList()) {
            // Each requested obproxy cluster is looked up to copy its name into the link row.
            ObproxyClusterEntity obproxyClusterEntity = obproxyService.nullSafeGetCluster(obproxyClusterId);
            String obproxyClusterName = obproxyClusterEntity.getName();
            ObTenantBinlogServiceObproxyClusterEntity entity = ObTenantBinlogServiceObproxyClusterEntity.builder()
                    .obproxyClusterId(obproxyClusterId)
                    .obproxyClusterName(obproxyClusterName)
                    .service(savedServiceEntity)
                    .build();
            binlogDaoManager.save(entity);
        }
        return savedServiceEntity;
    }

    /**
     * The tenant is loaded to supply its OB cluster id and name, which the service row does not
     * hold.
     */
    private TenantBinlogService mapToModel(ObTenantBinlogServiceEntity entity) {
        Long tenantId = entity.getTenantId();
        Tenant tenant = tenantService.getTenant(tenantId);
        List<TenantBinlogService.TenantBinlogServiceObproxyCluster> obproxyClusters = entity.getObproxyClusters().stream()
                .map(e -> new TenantBinlogService.TenantBinlogServiceObproxyCluster(e.getObproxyClusterId(),
                        e.getObproxyClusterName()))
                .collect(Collectors.toList());
        return TenantBinlogService.builder()
                .clusterId(tenant.getClusterId())
                .tenantId(tenantId)
                .tenantName(tenant.getName())
                .binlogClusterId(entity.getBinlogCluster().getId())
                .binlogClusterName(entity.getBinlogCluster().getName())
                .binlogInstanceName(entity.getBinlogInstanceName())
                .obproxyClusters(obproxyClusters)
                .status(entity.getStatus())
                .build();
    }

    /**
     * Writes the four keys that all three task flows read: service id, tenant id, binlog cluster
     * id and a tenant operation scope.
     */
    private void buildContext(Context context, ObTenantBinlogServiceEntity entity) {
        context.put(ContextKey.TENANT_BINLOG_SERVICE_ID, entity.getId());
        context.put(ContextKey.TENANT_ID, entity.getTenantId());
        context.put(ContextKey.BINLOG_CLUSTER_ID, entity.getBinlogCluster().getId());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.TENANT.getValue());
    }

    /**
     * The error carries the instance name, the current status and the full allowed set, for the
     * message.
     */
    private void validateStatusIn(ObTenantBinlogServiceEntity entity, Set<TenantBinlogServiceStatus> expectedStatuses) {
        require(expectedStatuses.contains(entity.getStatus()), BINLOG_INSTANCE_STATUS_INVALID,
                entity.getBinlogInstanceName(), entity.getStatus(), expectedStatuses);
    }

    /**
     * Gathers the names of this service's instances whose status counts as an operation, and
     * reports them all in one error if any exist.
     */
    private void validateNoOperatingInstance(Long binlogServiceId) {
        List<String> operatingInstances = binlogDaoManager.listBinlogInstancesByServiceId(binlogServiceId)
                .stream()
                .filter(instance -> instance.getStatus().isOperation())
                .map(BinlogInstanceEntity::getInstanceName)
                .collect(Collectors.toList());
        require(operatingInstances.isEmpty(), BINLOG_INSTANCE_STATUS_OPERATING, operatingInstances);
    }

    private void checkObproxyClusterForTenantBinlogService(Tenant tenant, List<Long> obproxyClusterIdList) {
        // CollectionUtils.isEmpty treats both null and an empty list as nothing to check.
        if (CollectionUtils.isEmpty(obproxyClusterIdList)) {
            return;
        }

        Long clusterId = tenant.getClusterId();
        for (Long obproxyClusterId : obproxyClusterIdList) {
            ObproxyCluster obproxyCluster = obproxyService.getObproxyCluster(obproxyClusterId);
            // 4.2.1 版本开始支持
            require(ObSdkUtils.versionAfter(obproxyCluster.getMinVersion(), "4.2.1.0"),
                    ErrorCodes.BINLOG_TENANT_SERVICE_OBPROXY_VERSION_NOT_SUPPORT,
                    obproxyCluster.getMinVersion(), "4.2.1.0");
            require(ObproxyClusterStatus.RUNNING.equals(obproxyCluster.getClusterStatus()),
                    ErrorCodes.OBPROXY_CLUSTER_STATUS_NOT_VALID,
                    obproxyCluster.getId(), obproxyCluster.getClusterStatus());
            // The link check compares OB cluster ids, not names; names appear only in the error.
            Set<Long> clusterIds = obproxyCluster.getObLinks().stream()
                    .map(ObLink::getClusterId)
                    .collect(Collectors.toSet());
            require(clusterIds.contains(clusterId),
                    BINLOG_TENANT_SERVICE_CLUSTER_NOT_IN_OB_LINKS,
                    tenant.getClusterName(), obproxyCluster.getName());
        }
    }

    private void localizePrecheckResult(ActiveBinlogPreCheckResult result) {
        // A null result or a null message list is left as is.
        if (result == null || result.getActiveBinlogPreCheckErrorMessages() == null) {
            return;
        }
        Locale locale = LocaleContextHolder.getLocale();
        for (ActiveBinlogPreCheckResult.ActiveBinlogPreCheckErrorMessage em :
                result.getActiveBinlogPreCheckErrorMessages()) {
            // Messages are rewritten in place from each entry's i18n key and arguments, using the
            // locale of the current request thread.
            String message = i18nService.getLocalizedMessage(em.getI18nKey(), em.getI18nArgs(), locale);
            em.setMessage(message);
        }
    }
}
