/*
 * Manages log service clusters and their parameters. Read paths list clusters with permission
 * filtering and in-memory paging, or assemble one cluster's detail from metadata, region and host
 * lookups. Create, delete, start, stop, restart and AK rotation check preconditions, write
 * transitional statuses to the metadata store inside a transaction, then load a task Context and
 * chain tasks into a Template submitted to the task engine. Cluster parameters are read and
 * written live through a log service agent executor and merged with parameter metadata rows.
 * Parameter templates are plain repository CRUD. The shared hiddenParamNames set is loaded at
 * startup, reloaded on environment change, and both hides and locks parameters.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.cache.annotation.OcpCache;
import com.veldevel.ocp.core.cache.event.CacheEventPublisher;
import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.logservice.LogServiceOperateMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceParameterTemplateItemEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceParameterMetaRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageableUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceParamInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInnerStatus;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBaseRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceSetParamRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowServerRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskResult;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.logservice.model.LogServiceClusterParameter;
import com.veldevel.ocp.logservice.model.LogServiceInstallAttributes;
import com.veldevel.ocp.logservice.model.LogServiceParameterInfo;
import com.veldevel.ocp.logservice.model.LogServiceParameterScope;
import com.veldevel.ocp.logservice.model.LogServiceParameterTemplate;
import com.veldevel.ocp.logservice.model.LogServiceParameterValueRange;
import com.veldevel.ocp.logservice.model.LogServiceServer;
import com.veldevel.ocp.logservice.param.CreateLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterTemplateParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.RotateLogServiceAkParam;
import com.veldevel.ocp.logservice.task.BootstrapLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.CleanLogServiceServerHostTask;
import com.veldevel.ocp.logservice.task.DeleteLogServiceClusterMetaTask;
import com.veldevel.ocp.logservice.task.InstallLogServiceRpmTask;
import com.veldevel.ocp.logservice.task.PrepareCreateLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.PrepareDeleteLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.PrepareLogServiceDirectoriesTask;
import com.veldevel.ocp.logservice.task.PrepareRestartLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.PrepareRotateLogserviceAkTask;
import com.veldevel.ocp.logservice.task.PrepareStartLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.PrepareStopLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.RotateLibpalfInObserverAkTask;
import com.veldevel.ocp.logservice.task.RotateLogserviceAkPrecheckTask;
import com.veldevel.ocp.logservice.task.RotateLogserviceAkTask;
import com.veldevel.ocp.logservice.task.SetLogServiceZoneContextTask;
import com.veldevel.ocp.logservice.task.StartLogServiceWithArgumentsTask;
import com.veldevel.ocp.logservice.task.StopLogServiceServerTask;
import com.veldevel.ocp.logservice.task.SyncLogServiceClusterTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceClusterStatusTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceMetaWhenCreateClusterTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceServerStatusTask;
import com.veldevel.ocp.logservice.task.UpdateLogServiceZoneStatusTask;
import com.veldevel.ocp.logservice.task.UpdateMetaWhenRotateLogserviceAkTask;
import com.veldevel.ocp.logservice.task.WaitAllLogServiceServersHealthyTask;
import com.veldevel.ocp.logservice.task.WaitLogServiceServerReadyTask;
import com.veldevel.ocp.logservice.util.LogServiceMapper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ClearAgentConfigTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.PostConstruct;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Each write method below runs in its own transaction that rolls back on any
 * Exception, so a failure before task submission undoes its status and metadata writes.
 */
@Slf4j
@Service
public class LogServiceClusterServiceImpl implements LogServiceClusterService {
    /**
     * Property holding a comma-separated list of parameter names to hide from listings and refuse
     * in updates; init reads it and falls back to the defaults when it is blank.
     */
    private static final String HIDDEN_PARAM_NAMES_KEY = "logservice.cluster.parameter.hidden.names";
    /**
     * Used whenever the property is blank. Set.of gives an immutable set, and init replaces the
     * field rather than changing the set. min_oblogservice_version is in here yet is still read
     * from the agent to work out the cluster's version.
     */
    private static final Set<String> DEFAULT_HIDDEN_PARAM_NAMES =
        Set.of("min_oblogservice_version", "param_version", "object_store_url");
    /**
     * createCluster rejects any requested package version that ObSdkUtils.versionAfter does not
     * report as after this value, and also rejects blank versions.
     */
    private static final String MIN_LOG_SERVICE_PACKAGE_VERSION = "1.3.0";
    /**
     * Whole-string match: a leading slash, then one or more letters, digits, underscores, dots,
     * slashes or hyphens. "/home/admin/logservice" matches, "/data/my dir" fails on the space, and
     * "opt/logservice" fails for lacking the leading slash. Dots are allowed, so ".." segments
     * pass here and are resolved later by normalizePath.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("^/[A-Za-z0-9_./-]+$");

    /**
     * Volatile so a reload done by envListener on one thread is seen by request threads at once.
     * The set is always swapped as a whole, never changed in place.
     */
    private volatile Set<String> hiddenParamNames = DEFAULT_HIDDEN_PARAM_NAMES;

    private final LogServiceMapper logServiceMapper = LogServiceMapper.INSTANCE;

    @Autowired
    private LogServiceDaoManager logServiceDaoManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private LogServiceClusterHelper logServiceClusterHelper;

    @Autowired
    private RegionService regionService;

    @Autowired
    private HostService hostService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private LogServiceParameterMetaRepository logServiceParameterMetaRepository;

    @Autowired
    private LogServiceParameterTemplateRepository logServiceParameterTemplateRepository;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private CacheEventPublisher cacheEventPublisher;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private OrganizationResourceManager organizationResourceManager;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Runs after injection, so propertyService is available. envListener calls it again, and each
     * call rebuilds the set from the current property value.
     */
    @PostConstruct
    public void init() {
        String value = propertyService.getProperty(HIDDEN_PARAM_NAMES_KEY);
        if (StringUtils.isBlank(value)) {
            this.hiddenParamNames = DEFAULT_HIDDEN_PARAM_NAMES;
        } else {
            // Splits on commas with no trimming, so "a,b" gives {"a","b"} while "a, b" gives
            // {"a"," b"}. The property value replaces the defaults entirely rather than adding to
            // them.
            this.hiddenParamNames = new HashSet<>(Arrays.asList(value.split(",")));
        }
        log.info("LogService cluster parameter hidden names: {}", this.hiddenParamNames);
    }

    /**
     * Reacts only when the changed keys include HIDDEN_PARAM_NAMES_KEY; other environment changes
     * leave the hidden set as it is.
     */
    @EventListener
    public void envListener(EnvironmentChangeEvent event) {
        if (event.getKeys().contains(HIDDEN_PARAM_NAMES_KEY)) {
            init();
        }
    }

    /**
     * Loads every cluster matching the filter, maps each to the model, keeps those the caller may
     * read under "LOG_SERVICE:READ", then pages the survivors in memory. Page totals therefore
     * count only accessible clusters. OB associations are filled after paging.
     */
    @Override
    public Page<LogServiceCluster> listClusters(ListLogServiceClusterParam param, Pageable pageable) {
        // 1. find all log service clusters
        List<LogServiceCluster> allClusters = logServiceDaoManager.listAllClusters(param)
            .stream()
            .map(logServiceMapper::toLogServiceCluster)
            .collect(Collectors.toList());

        // 2. filter with permission
        List<LogServiceCluster> accessibleClusters = resourceFilterHelper.getAccessibleResources(
            "LOG_SERVICE:READ", allClusters, LogServiceCluster::getId
        );

        // 3. get pagination
        Page<LogServiceCluster> result = PageableUtils.buildPage(accessibleClusters, pageable);

        // Runs after paging, so only clusters on the returned page get their associated OB cluster
        // list set.
        fillAssociatedObClusters(result);
        return result;
    }

    /**
     * Same pipeline as listClusters: filter, map, permission check, in-memory page, then OB
     * association fill.
     */
    public Page<LogServiceCluster> listClustersView(ListLogServiceClusterParam param, Pageable pageable) {
        List<LogServiceCluster> allClusters = logServiceDaoManager.listAllClusters(param)
            .stream()
            .map(logServiceMapper::toLogServiceCluster)
            .collect(Collectors.toList());
        // Permission filtering happens before paging, so a page is never short because of clusters
        // filtered out afterwards.
        List<LogServiceCluster> accessibleClusters = resourceFilterHelper.getAccessibleResources(
            "LOG_SERVICE:READ", allClusters, LogServiceCluster::getId
        );
        // Builds the page from the filtered list held in memory rather than through a paged
        // database query.
        Page<LogServiceCluster> result = PageableUtils.buildPage(accessibleClusters, pageable);
        fillAssociatedObClusters(result);
        return result;
    }

    /**
     * Fill in the relationship between log service and ob cluster.
     *
     * @param logServiceClusters log service cluster list
     */
    private void fillAssociatedObClusters(Page<LogServiceCluster> logServiceClusters) {
        // Reads overviews of every OB cluster in one call and groups them in memory, instead of
        // querying per log service cluster.
        List<ObClusterOverview> allObClusters = clusterDaoManager.allClusterOverviews();
        // OB clusters with no log service id are dropped first, since Collectors.groupingBy
        // rejects null keys. For example, OB clusters 7 and 9 linked to log service 3 become {3:
        // [7, 9]}.
        Map<Long, List<ObClusterOverview>> logServiceIdToObClusterMap = allObClusters.stream()
            .filter(obCluster -> obCluster.getLogServiceClusterId() != null)
            .collect(Collectors.groupingBy(ObClusterOverview::getLogServiceClusterId));
        logServiceClusters.forEach(logServiceCluster -> {
            Long logServiceClusterId = logServiceCluster.getId();
            // Clusters that no OB cluster references are left with whatever associatedObClusters
            // the mapper produced.
            if (!logServiceIdToObClusterMap.containsKey(logServiceClusterId)) {
                return;
            }
            // Each associated OB cluster is cut down to its id and name only.
            List<LogServiceCluster.BasicObClusterInfo> associatedObClusters = logServiceIdToObClusterMap.get(logServiceClusterId)
                .stream()
                .map(obClusterOverview -> LogServiceCluster.BasicObClusterInfo.builder()
                    .id(obClusterOverview.getId())
                    .name(obClusterOverview.getName())
                    .build())
                .toList();
            logServiceCluster.setAssociatedObClusters(associatedObClusters);
        });
    }

    /**
     * Builds the cluster detail from one metadata read. The object store URL is replaced by a
     * masked form, each zone gets its region name, and each server gets host fields from a single
     * batched host query.
     */
    public LogServiceCluster getCluster(Long id) {
        LogServiceClusterEntity clusterEntity = logServiceDaoManager.nullSafeGet(id);
        LogServiceCluster logServiceCluster = logServiceMapper.toLogServiceCluster(clusterEntity);

        // Replaces whatever URL the mapper copied with the helper's masked form.
        logServiceCluster.setObjectStoreUrl(logServiceClusterHelper.generateMaskedObjectStoreUrl(clusterEntity));

        //fill in the region name of zone
        Map<Long, String> zoneIdToRegionNameMap = clusterEntity.getZones()
            .stream()
            .collect(Collectors.toMap(LogServiceZoneEntity::getId, zone -> {
                // One region lookup per zone entity, and the result is keyed by zone id for
                // matching against the mapped zones.
                Region region = regionService.findRegion(zone.getRegionId());
                return region.getName();
            }));
        // Only zones whose id appears in the entity map get a region name. Others keep the value
        // the mapper set.
        logServiceCluster.getZones().forEach(zone -> {
            if (zoneIdToRegionNameMap.containsKey(zone.getId())) {
                zone.setRegion(zoneIdToRegionNameMap.get(zone.getId()));
            }
        });

        //fill in host related fields for servers
        List<LogServiceServer> logServiceServerList = logServiceCluster.getZones()
            .stream()
            .flatMap(zone -> Optional.ofNullable(zone.getServers()).orElse(Collections.emptyList()).stream()).toList();

        // distinct() collapses servers on the same host, so each host id is requested once in the
        // batch call.
        List<Long> hostIdList = logServiceServerList.stream().map(LogServiceServer::getHostId).distinct().toList();
        // Indexes the returned hosts by id so each server is matched without a nested scan.
        Map<Long, Host> hostIdToHostMap = hostService.findHosts(hostIdList)
            .stream()
            .collect(Collectors.toMap(Host::getId, Function.identity()));
        // Servers whose host was not returned keep their host-derived fields unset rather than
        // causing an error.
        logServiceServerList.forEach(server -> {
            if (hostIdToHostMap.containsKey(server.getHostId())) {
                Host host = hostIdToHostMap.get(server.getHostId());
                // fill host related fields
                server.setHostName(host.getName());
                server.setHostTypeName(host.getTypeName());
                // fill in the idc name of host
                server.setIdcName(host.getIdcName());
                // fill in the region name of host
                server.setRegionName(host.getRegionName());
                // fill in the kind of host
                server.setHostKind(host.getKind());
            }
        });

        return logServiceCluster;
    }

    /**
     * Validates everything before any write: topology, install paths (which are normalized in
     * place), package version and name uniqueness. It then resolves a package per zone, saves the
     * metadata, registers the organization resource, reserves hosts and submits the create
     * template. Any exception rolls back the metadata and reservation writes made in this
     * transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance createCluster(CreateLogServiceClusterParam param) {
        log.info("Begin to create log service cluster, clusterName={}, version={}", param.getName(),
            param.getVersion());
        validateCreateClusterTopology(param);
        // Mutates param's install attributes, so the normalized paths are what
        // saveCreateClusterMeta stores on the next lines.
        validateAndNormalizeInstallAttributes(param);
        validateLogServicePackageVersion(param.getVersion());
        ExceptionUtils.require(
            !logServiceDaoManager.existsClusterByName(param.getName()),
            ErrorCodes.LOG_SERVICE_CLUSTER_NAME_ALREADY_EXISTS,
            param.getName()
        );

        // Resolving packages before saveCreateClusterMeta means a zone with no matching package
        // fails before any row is written.
        Map<String, SoftwarePackageMeta> softwarePackageMetaMap = buildZoneMixedArchRpm(param);
        LogServiceClusterEntity cluster = logServiceDaoManager.saveCreateClusterMeta(param);
        // Records the new cluster id as a LOG_SERVICE resource of the caller's organization;
        // deleteClusterInfo removes the same entry.
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.LOG_SERVICE, cluster.getId());

        // The param's zone servers are host ids. They are stringified in zone order, then server
        // order, for the per-host task steps bound to HOST_IDS.
        List<String> hostIds = param.getZones()
            .stream()
            .flatMap(zone -> zone.getServers().stream())
            .map(String::valueOf)
            .collect(Collectors.toList());
        // Zone name to package file name, stored as JSON under MIX_RPM_NAMES so each zone's hosts
        // can install the package matched to their OS and architecture.
        Map<String, String> mixedRpm = softwarePackageMetaMap
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getFileName()));

        // Reserves hosts per zone using the saved cluster's zones. This depends on the saved zone
        // names matching the param zone names used as keys in softwarePackageMetaMap.
        registerHostService(cluster, softwarePackageMetaMap);

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.MIX_RPM_NAMES, JsonUtils.toJsonString(mixedRpm));
        // Marks the shared start task as running in CREATE mode. The same
        // StartLogServiceWithArgumentsTask also appears in the start and restart templates.
        context.put(ContextKey.LOG_SERVICE_OPERATION_MODE, LogServiceOperateMode.CREATE.name());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Order: prepare, install the package on every host, create directories, start each host's
        // server, bootstrap the cluster, wait for all servers to be healthy, refresh and activate
        // agent config per host, then write final metadata and sync. WaitNode entries separate the
        // host-bound steps from the ones after them.
        Template template = new TemplateBuilder()
            .name("Create log service cluster")
            .andThen(new PrepareCreateLogServiceClusterTask())
            .andThen(new InstallLogServiceRpmTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new PrepareLogServiceDirectoriesTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
            .andThen(new BootstrapLogServiceClusterTask())
            .andThen(new WaitAllLogServiceServersHealthyTask())
            .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateLogServiceMetaWhenCreateClusterTask())
            .andThen(new SyncLogServiceClusterTask())
            .build();
        // Returns the submitted task instance. The cluster row and host reservations are already
        // written in this transaction by then.
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Requires exactly three zones, each with one server, and three different server ids overall.
     * Example: zones A:[1], B:[2], C:[2] pass the first test, but distinct count is 2, so creation
     * is rejected. A null zone list becomes empty, its size is 0, and it is rejected as well.
     */
    private void validateCreateClusterTopology(CreateLogServiceClusterParam param) {
        // Exactly three zones, each with one server, on three distinct hosts.
        List<CreateLogServiceClusterParam.ZoneSpec> zones =
            Optional.ofNullable(param.getZones()).orElse(Collections.emptyList());

        // CollectionUtils.size returns 0 for a null server list, so a zone without servers fails
        // here, as does a null zone.
        boolean valid = zones.size() == 3
            && zones.stream().allMatch(zone -> zone != null && CollectionUtils.size(zone.getServers()) == 1);
        if (valid) {
            // Null server ids are dropped and duplicates collapsed before counting, so either case
            // leaves fewer than 3 and fails.
            long serverCount = zones.stream()
                .flatMap(zone -> zone.getServers().stream())
                .filter(Objects::nonNull)
                .distinct()
                .count();
            valid = serverCount == 3L;
        }
        ExceptionUtils.require(valid, ErrorCodes.LOG_SERVICE_CREATE_TOPOLOGY_NOT_SUPPORTED);
    }

    /**
     * Drops "." segments, resolves "..", and removes repeated and trailing slashes using the
     * server's default file system. Example: "/home/a/../logservice/" becomes "/home/logservice".
     */
    private String normalizePath(String originPath) {
        return Paths.get(originPath).normalize().toString();
    }

    /**
     * Package-private and mutating: install attributes must be non-null. The install path is
     * required and the local storage path is optional. Both are checked against PATH_PATTERN and
     * for being absolute, then normalized, and the install path must end in "/logservice" after
     * normalization.
     */
    void validateAndNormalizeInstallAttributes(CreateLogServiceClusterParam param) {
        LogServiceInstallAttributes attributes = param.getInstallAttributes();
        String installPath = attributes.getInstallPath();
        String localStoragePath = attributes.getLocalStoragePath();

        // 1. install path must not be empty
        ExceptionUtils.require(StringUtils.isNotEmpty(installPath), ErrorCodes.COMPUTE_HOST_PATH_INVALID, installPath);

        // 2. Paths must be valid Unix paths
        List<String> paths = Stream.of(installPath, localStoragePath)
            .filter(StringUtils::isNotEmpty)
            .toList();
        List<String> invalidPaths = paths.stream()
            .filter(path -> !PATH_PATTERN.matcher(path).matches())
            .collect(Collectors.toList());
        // The error carries every offending path at once, not just the first.
        ExceptionUtils.require(invalidPaths.isEmpty(), ErrorCodes.COMPUTE_HOST_PATH_INVALID, invalidPaths);

        // 3. Paths must be absolute paths
        List<String> notAbsolutePaths = paths.stream()
            .filter(path -> !Paths.get(path).isAbsolute())
            .collect(Collectors.toList());
        ExceptionUtils.require(notAbsolutePaths.isEmpty(), ErrorCodes.COMPUTE_HOST_PATH_INVALID, notAbsolutePaths);

        // 4. Normalize paths
        attributes.setInstallPath(normalizePath(installPath));
        if (StringUtils.isNotEmpty(localStoragePath)) {
            attributes.setLocalStoragePath(normalizePath(localStoragePath));
        }

        // 5. Install path suffix validation
        ExceptionUtils.require(attributes.getInstallPath().endsWith("/logservice"),
                ErrorCodes.LOG_SERVICE_INSTALL_PATH_SUFFIX_INVALID, attributes.getInstallPath());
    }

    /**
     * Refuses while any OB cluster still references this log service cluster. Otherwise it marks
     * the cluster DELETING, gathers every server's host id and submits a teardown template. The
     * force flag is only logged in this method.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance deleteCluster(Long id, DeleteLogServiceClusterParam param) {
        log.info("Begin to delete log service cluster, id={}, force={}", id, param.getForce());

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(id);
        // Check if the log service cluster is still referenced by any ob cluster
        List<ObClusterEntity> associatedClusters = clusterDaoManager.listClusterByLogServiceClusterId(id);
        ExceptionUtils.require(
                associatedClusters.isEmpty(),
                ErrorCodes.LOG_SERVICE_STILL_ASSOCIATED_WITH_OB_CLUSTER,
                cluster.getName()
        );

        // Written before submission and inside the transaction, so a failure while building or
        // submitting the template rolls this status back.
        logServiceDaoManager.updateLogServiceClusterStatus(id, LogServiceClusterStatus.DELETING);

        List<String> hostIds = cluster.getZones()
            .stream()
            .flatMap(zone -> zone.getServers().stream())
            .map(server -> String.valueOf(server.getHostId()))
            .collect(Collectors.toList());

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.serviceName());
        context.put(ContextKey.SERVICE_VERSION, cluster.getVersion());
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.DELETING.getValue());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Teardown order: prepare, deactivate the agent module, stop servers, clean hosts, release
        // host reservations, clear agent config, and finally delete metadata, so metadata goes
        // last after host-side cleanup.
        Template template = new TemplateBuilder()
            .name("Delete log service cluster")
            .andThen(new PrepareDeleteLogServiceClusterTask())
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new CleanLogServiceServerHostTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UnReserveHostTask())
            .andThen(new WaitNode())
            .andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new DeleteLogServiceClusterMetaTask())
            .build();

        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Removes the cluster metadata and its organization resource entry together, undoing what
     * createCluster registered.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteClusterInfo(Long clusterId) {
        logServiceDaoManager.deleteClusterMeta(clusterId);
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.LOG_SERVICE, clusterId);
    }

    /**
     * Allowed only from STOPPED. It marks cluster, zones and servers STARTING, then puts the
     * RUNNING target statuses and the zone and server id lists in the context for the status
     * update tasks near the end of the template.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance startCluster(Long id) {
        log.info("Begin to start log service cluster, id={}", id);
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(id);
        ExceptionUtils.require(LogServiceClusterStatus.STOPPED.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        List<Long> zoneIds = cluster.getZones().stream().map(LogServiceZoneEntity::getId).toList();
        List<LogServiceServerEntity> servers =
            cluster.getZones().stream().flatMap(zone -> zone.getServers().stream()).toList();
        List<Long> serverIds = servers.stream().map(LogServiceServerEntity::getId).toList();
        List<String> hostIds = servers.stream().map(server -> String.valueOf(server.getHostId())).toList();

        // Status writes happen before submission in this transaction, so they roll back if
        // submission fails.
        logServiceDaoManager.updateLogServiceClusterStatus(id, LogServiceClusterStatus.STARTING);
        logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.STARTING);
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.STARTING);

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);

        // Zone and server ids travel in the context so the update tasks can apply the target
        // statuses to exactly these rows.
        context.putLongList(ContextKey.LOG_SERVICE_ZONE_IDS, zoneIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, serverIds);

        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());

        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_ZONE_STATUS, LogServiceZoneStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Starts servers per host, waits for cluster health, refreshes and activates agent config
        // per host, then applies the target statuses and syncs.
        Template template = new TemplateBuilder().name("Start log service cluster")
            .andThen(new PrepareStartLogServiceClusterTask())
            .andThen(new StartLogServiceWithArgumentsTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new WaitAllLogServiceServersHealthyTask())
            .andThen(new RefreshAgentConfigTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateLogServiceClusterStatusTask())
            .andThen(new UpdateLogServiceZoneStatusTask())
            .andThen(new UpdateLogServiceServerStatusTask())
            .andThen(new SyncLogServiceClusterTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Unlike start, it accepts any status whose canManualOperate is true. It marks everything
     * STOPPING, deactivates agents before stopping servers, and ends with the STOPPED status
     * updates and no sync task.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance stopCluster(Long id) {
        log.info("Begin to stop log service cluster, id={}", id);
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(id);
        // The null test comes first so canManualOperate is never called on a missing status.
        ExceptionUtils.require(cluster.getStatus() != null && cluster.getStatus().canManualOperate(),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        List<Long> zoneIds = cluster.getZones().stream().map(LogServiceZoneEntity::getId).toList();
        List<LogServiceServerEntity> servers =
            cluster.getZones().stream().flatMap(zone -> zone.getServers().stream()).toList();
        List<Long> serverIds = servers.stream().map(LogServiceServerEntity::getId).toList();
        List<String> hostIds = servers.stream().map(server -> String.valueOf(server.getHostId())).toList();

        logServiceDaoManager.updateLogServiceClusterStatus(id, LogServiceClusterStatus.STOPPING);
        logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.STOPPING);
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.STOPPING);

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.putList(ContextKey.HOST_IDS, hostIds);

        context.putLongList(ContextKey.LOG_SERVICE_ZONE_IDS, zoneIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, serverIds);

        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());

        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.STOPPED.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_ZONE_STATUS, LogServiceZoneStatus.STOPPED.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.STOPPED.getValue());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        Template template = new TemplateBuilder().name("Stop log service cluster")
            .andThen(new PrepareStopLogServiceClusterTask())
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new StopLogServiceServerTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateLogServiceClusterStatusTask())
            .andThen(new UpdateLogServiceZoneStatusTask())
            .andThen(new UpdateLogServiceServerStatusTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Restarts all zones, or only those named in param. The cluster is always marked RESTARTING,
     * but only the chosen zones and servers are. The mode decides between zone-by-zone or
     * all-at-once steps, and both share a prepare head and a status-update-and-sync tail.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance restartCluster(Long id, RestartLogServiceClusterParam param) {
        log.info("Begin to restart log service cluster, id={}, restartMode={}", id, param.getRestartMode());
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(id);

        // 1. Status validation
        ExceptionUtils.require(cluster.getStatus() != null && cluster.getStatus().canManualOperate(),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        // Defaults to every zone when no zone names are given.
        List<LogServiceZoneEntity> restartZones = cluster.getZones();
        // Names go into a set, so duplicates count once. Example: names [z1, z9] against zones z1,
        // z2, z3 leave [z1]; since 1 < 2, the missing names ("z9") are reported and nothing is
        // written.
        if (CollectionUtils.isNotEmpty(param.getZoneNames())) {
            Set<String> targetZoneNames = new HashSet<>(param.getZoneNames());
            restartZones = restartZones.stream().filter(zone -> targetZoneNames.contains(zone.getName())).toList();
            if (restartZones.size() < targetZoneNames.size()) {
                Set<String> foundZoneNames = restartZones.stream()
                        .map(LogServiceZoneEntity::getName)
                        .collect(Collectors.toSet());
                List<String> missingZoneNames = targetZoneNames.stream()
                        .filter(name -> !foundZoneNames.contains(name))
                        .toList();
                ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_ZONE_NOT_FOUND,
                        String.join(", ", missingZoneNames));
            }
        }

        // 2. Extract zone IDs and server IDs for restart
        List<Long> restartZoneIds = restartZones.stream().map(LogServiceZoneEntity::getId).toList();
        // Only servers in the chosen zones are collected, so servers in other zones keep their
        // status.
        List<Long> restartServerIds = restartZones.stream()
            .flatMap(zone -> zone.getServers().stream().map(LogServiceServerEntity::getId))
            .toList();

        logServiceDaoManager.updateLogServiceClusterStatus(id, LogServiceClusterStatus.RESTARTING);
        logServiceDaoManager.batchUpdateLogServiceZoneStatus(restartZoneIds, LogServiceZoneStatus.RESTARTING);
        logServiceDaoManager.batchUpdateLogServiceServerStatus(restartServerIds, LogServiceServerStatus.RESTARTING);

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, cluster.getId());
        context.put(ContextKey.LOG_SERVICE_CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, LogServiceClusterStatus.RUNNING.getValue());

        context.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        context.put(ContextKey.SERVICE_NAME, cluster.getName());
        context.put(ContextKey.OPERATION_SCOPE, OperationScope.CLUSTER.getValue());

        // Set zone and server contexts
        context.putLongList(ContextKey.LOG_SERVICE_ZONE_IDS, restartZoneIds);
        context.putLongList(ContextKey.LOG_SERVICE_SERVER_IDS, restartServerIds);
        context.put(ContextKey.TARGET_LOG_SERVICE_ZONE_STATUS, LogServiceZoneStatus.RUNNING.getValue());
        context.put(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS, LogServiceServerStatus.RUNNING.getValue());

        TemplateBuilder templateBuilder = new TemplateBuilder()
            .name("Restart log service cluster")
            .andThen(new PrepareRestartLogServiceClusterTask());

        // A null mode means ROLLING. Any non-ROLLING value takes the force path.
        RestartMode restartMode = param.getRestartMode() != null ? param.getRestartMode() : RestartMode.ROLLING;
        if (RestartMode.ROLLING.equals(restartMode)) {
            buildRollingRestartTemplate(cluster, restartZones, templateBuilder, context);
        } else {
            buildForceRestartTemplate(restartZones, templateBuilder, context);
        }

        // Shared tail appended after the mode-specific steps for both modes.
        templateBuilder
            .andThen(new UpdateLogServiceClusterStatusTask())
            .andThen(new UpdateLogServiceZoneStatusTask())
            .andThen(new UpdateLogServiceServerStatusTask())
            .andThen(new SyncLogServiceClusterTask());

        Template template = templateBuilder.build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Puts every targeted host under HOST_IDS, so each phase (deactivate agent, stop, start, wait
     * ready, activate agent) covers all targeted hosts before the next phase.
     */
    private void buildForceRestartTemplate(List<LogServiceZoneEntity> targetZones,
                                           TemplateBuilder templateBuilder,
                                           Context context) {
        // Force mode:
        // - Stop all servers in parallel.
        // - Start them in parallel.
        // - Wait for the log services to become ready.
        List<String> hostIds = targetZones.stream()
            .flatMap(zone -> zone.getServers().stream())
            .map(server -> String.valueOf(server.getHostId()))
            .collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, hostIds);

        templateBuilder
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
            .andThen(new WaitNode());
    }

    /**
     * Zones are appended in list order, each with its own host list under a per-zone context key.
     * Each zone adds 12 nodes, so three zones add 36 after the prepare task, and one zone's
     * servers are back and agents reactivated before the next zone's steps.
     */
    private void buildRollingRestartTemplate(LogServiceClusterEntity cluster,
                                             List<LogServiceZoneEntity> targetZones,
                                             TemplateBuilder templateBuilder,
                                             Context context) {
        // Rolling mode:
        // - Restart zones sequentially.
        // - For each zone: stop servers in parallel, start in parallel, wait for readiness.
        List<String> zoneNames = targetZones.stream().map(LogServiceZoneEntity::getName).collect(Collectors.toList());
        // Records the zone order for the rolling steps.
        context.putList(ContextKey.ZONE_NAMES, zoneNames);

        for (LogServiceZoneEntity zone : targetZones) {
            List<String> zoneHostIds = zone.getServers().stream()
                .map(server -> String.valueOf(server.getHostId()))
                .collect(Collectors.toList());

            // Key built from inner cluster id, cluster name and zone name, so each zone's host
            // list sits under its own key and the host-bound steps below act only on that zone.
            String zoneHostIdsKey = SetLogServiceZoneContextTask.hostIdsKey(cluster.getInnerClusterId(),
                cluster.getName(), zone.getName());
            context.putList(zoneHostIdsKey, zoneHostIds);

            // SetLogServiceZoneContextTask opens each zone's chain, and every host-bound step
            // takes the zone-specific key instead of HOST_IDS.
            templateBuilder
                .andThen(new SetLogServiceZoneContextTask())
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), zoneHostIdsKey)
                .andThen(new WaitNode())
                .andThen(new StopLogServiceServerTask(), zoneHostIdsKey)
                .andThen(new WaitNode())
                .andThen(new StartLogServiceWithArgumentsTask(), zoneHostIdsKey)
                .andThen(new WaitNode())
                .andThen(new WaitLogServiceServerReadyTask(), zoneHostIdsKey)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), zoneHostIdsKey)
                .andThen(new WaitNode());
        }
    }

    /**
     * Reports problems in a result instead of throwing. A non-RUNNING cluster or any non-running
     * OB cluster returns at once. Otherwise the deeper check's result replaces the local one, and
     * the list of affected OB clusters is added as a warning.
     */
    public CommonCheckResult rotateAkPreCheck(Long id, RotateLogServiceAkParam param) {
        CommonCheckResult result = new CommonCheckResult(i18nService::getLocalizedMessage);
        LogServiceClusterEntity logServiceCluster = logServiceDaoManager.nullSafeGet(id);
        // 1. Check the log service cluster status
        if (!LogServiceClusterStatus.RUNNING.equals(logServiceCluster.getStatus())
        ) {
            result.invalid(
                ErrorCodes.LOG_SERVICE_ROTATE_AK_CLUSTER_NOT_RUNNING,
                logServiceCluster.getName(), logServiceCluster.getStatus()
            );
            return result;
        }

        // 2.1 If OB clusters exist: Verify their status are RUNNING.
        List<ObClusterEntity> associatedObClusters = clusterDaoManager.listClusterByLogServiceClusterId(id);
        if (CollectionUtils.isNotEmpty(associatedObClusters)) {
            // Uses the stored OB cluster status only. Live connectivity is probed later in
            // rotateAkPreCheck0.
            List<String> nonRunningObClusterNames = associatedObClusters.stream()
                .filter(obCluster -> !obCluster.getStatus().isRunning())
                .map(ObClusterEntity::getName)
                .toList();
            if (CollectionUtils.isNotEmpty(nonRunningObClusterNames)) {
                result.invalid(
                    ErrorCodes.LOG_SERVICE_ROTATE_AK_OB_CLUSTER_NOT_RUNNING,
                    nonRunningObClusterNames
                );
                return result;
            }
        }

        // Safe to replace: reaching here means the local result recorded nothing, since every
        // invalid path above returned.
        result = rotateAkPreCheck0(id, param.getCredentialId());

        // add an informational warning with details of all affected OB clusters.
        if (CollectionUtils.isNotEmpty(associatedObClusters)) {
            List<String> associatedObClusterNames = associatedObClusters.stream()
                .map(ObClusterEntity::getName)
                .toList();
            result.warning(ErrorCodes.LOG_SERVICE_ROTATE_AK_AFFECTED_OB_CLUSTERS, associatedObClusterNames);
        }

        return result;
    }

    /**
     * Live checks for AK rotation. A failure to query the agent returns at once. Inactive servers,
     * OB clusters whose sys tenant cannot be reached, and a credential mismatch all add to the
     * same result. A credential missing an object storage secret throws instead of being reported.
     */
    @Override
    public CommonCheckResult rotateAkPreCheck0(Long id, Long newCredentialId) {
        CommonCheckResult result = new CommonCheckResult(i18nService::getLocalizedMessage);
        LogServiceClusterEntity logServiceCluster = logServiceDaoManager.nullSafeGet(id);

        // 1. Check the logservice server status
        try {
            // The agent is asked for the servers' live state using the cluster's install path and
            // run user.
            AgentExecutor agentExecutor = remoteExecutorFactory.createLogServiceAgentExecutor(id);
            LogServiceShowServerRequest request = LogServiceShowServerRequest.builder()
                .installPath(logServiceCluster.getAttributes().getInstallPath())
                .runUser(logServiceCluster.getAttributes().getRunUser())
                .build();
            List<LogServiceServerInfo> logServiceServerInfos = agentExecutor.showLogServiceServers(request);
            // Only servers reported INACTIVE are listed; any other inner status passes.
            List<String> nonActiveServers = logServiceServerInfos.stream()
                .filter(server -> LogServiceServerInnerStatus.INACTIVE.equals(server.getStatus()))
                .map(LogServiceServerInfo::getServerAddr)
                .toList();
            if (CollectionUtils.isNotEmpty(nonActiveServers)) {
                result.invalid(
                    ErrorCodes.LOG_SERVICE_ROTATE_AK_HAS_INACTIVE_SERVER,
                    nonActiveServers
                );
            }
        } catch (Exception e) {
            // Any failure while showing logservice servers is treated as the cluster not running.
            log.warn("Query log service servers failed for cluster {}.", logServiceCluster.getName(), e);
            result.invalid(
                ErrorCodes.LOG_SERVICE_ROTATE_AK_CLUSTER_NOT_RUNNING,
                logServiceCluster.getName(), logServiceCluster.getStatus()
            );
            return result;
        }

        // 2. Check the associated ob cluster status.
        List<ObClusterEntity> associatedObClusters = clusterDaoManager.listClusterByLogServiceClusterId(id);
        if (CollectionUtils.isNotEmpty(associatedObClusters)) {
            // Probes each OB cluster's sys tenant concurrently. An exception from tryGetObOperator
            // marks that cluster as unavailable.
            List<String> nonRunningObClusters = associatedObClusters.parallelStream()
                .filter(obCluster -> {
                    try {
                        systemObOperatorFactory.tryGetObOperator(obCluster.getId());
                        return false;
                    } catch (Exception e) {
                        // Any connection failure indicates this ob cluster is not accessible.
                        log.warn("Connect cluster {} sys tenant failed.", obCluster.getName(), e);
                        return true;
                    }
                })
                .map(ObClusterEntity::getName)
                .toList();
            if (CollectionUtils.isNotEmpty(nonRunningObClusters)) {
                result.invalid(
                    ErrorCodes.LOG_SERVICE_ROTATE_AK_OB_CLUSTER_SYS_UNAVAILABLE,
                    nonRunningObClusters
                );
            }
        }

        // 3. Parse credentials for logservice cluster.
        Long oldCredentialId = logServiceCluster.getCredentialId();
        ObjectStorageSecret oldSecret = credentialService.getCredential(oldCredentialId).getObjectStorageSecret();
        ObjectStorageSecret newSecret = credentialService.getCredential(newCredentialId).getObjectStorageSecret();

        if (oldSecret == null || newSecret == null) {
            // Both credentials must hold an object storage secret.
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "Credential:" + oldCredentialId + "/" + newCredentialId);
        }

        // The endpoint check takes precedence: if type, endpoint or region differ, the
        // identical-key check is skipped and only the mismatch is reported.
        if (!sameStorageAddress(oldSecret, newSecret)) {
            result.invalid(ErrorCodes.LOG_SERVICE_ROTATE_AK_ENDPOINT_MISMATCH);
        } else if (sameAksk(oldSecret, newSecret)) {
            result.invalid(ErrorCodes.LOG_SERVICE_ROTATE_AK_SAME_AKSK);
        }
        return result;
    }

    /**
     * Case-sensitive comparison; two null endpoints or regions count as equal. Example: same type
     * and endpoint but region "east" versus "East" is a mismatch.
     */
    private boolean sameStorageAddress(ObjectStorageSecret secret1, ObjectStorageSecret secret2) {
        return Objects.equals(secret1.getObjectStorageType(), secret2.getObjectStorageType())
            && Strings.CS.equals(secret1.getEndpoint(), secret2.getEndpoint())
            && Strings.CS.equals(secret1.getRegion(), secret2.getRegion());
    }

    /**
     * Counts as the same only when both the key id and the secret match. A new secret with the old
     * id is a real change.
     */
    private boolean sameAksk(ObjectStorageSecret secret1, ObjectStorageSecret secret2) {
        return Strings.CS.equals(secret1.getAccessKeyId(), secret2.getAccessKeyId())
            && Strings.CS.equals(secret1.getAccessKeySecret(), secret2.getAccessKeySecret());
    }

    /**
     * Rechecks only the stored cluster and OB statuses, not the live checks of the precheck. It
     * then marks the cluster, and any associated OB clusters, AK_ROTATING and submits the rotation
     * template.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance rotateAk(Long id, RotateLogServiceAkParam param) {
        LogServiceClusterEntity logServiceCluster = logServiceDaoManager.nullSafeGet(id);
        List<ObClusterEntity> associatedObClusters = clusterDaoManager.listClusterByLogServiceClusterId(id);
        boolean hasAssociatedOb = CollectionUtils.isNotEmpty(associatedObClusters);

        ExceptionUtils.require(
            LogServiceClusterStatus.RUNNING.equals(logServiceCluster.getStatus()),
            ErrorCodes.LOG_SERVICE_ROTATE_AK_CLUSTER_NOT_RUNNING,
            logServiceCluster.getName(), logServiceCluster.getStatus()
        );
        if (hasAssociatedOb) {
            List<String> nonRunningObClusterNames = associatedObClusters.stream()
                .filter(obCluster -> !obCluster.getStatus().isRunning())
                .map(ObClusterEntity::getName)
                .toList();
            ExceptionUtils.require(
                CollectionUtils.isEmpty(nonRunningObClusterNames),
                ErrorCodes.LOG_SERVICE_ROTATE_AK_OB_CLUSTER_NOT_RUNNING,
                nonRunningObClusterNames
            );
        }

        // Written in this transaction before submission, so it rolls back with the OB status
        // change if anything fails.
        logServiceDaoManager.updateLogServiceClusterStatus(
            logServiceCluster.getId(),
            LogServiceClusterStatus.AK_ROTATING
        );

        Context context = new Context();
        context.put(ContextKey.LOG_SERVICE_CLUSTER_ID, id);
        context.put(ContextKey.LOG_SERVICE_NEW_CREDENTIAL_ID, param.getCredentialId());
        // OB_CLUSTER_IDS is put only when OB clusters exist, matching the conditional nodes in the
        // template below.
        if (hasAssociatedOb) {
            List<Long> associatedObClusterIds = associatedObClusters.stream()
                .map(ObClusterEntity::getId)
                .toList();
            clusterDaoManager.batchUpdateClusterStatus(associatedObClusterIds, ObClusterStatus.AK_ROTATING);
            context.putLongList(ContextKey.OB_CLUSTER_IDS, associatedObClusterIds);
        }

        // Precheck, then rotation on the log service, then per-OB-cluster libpalf AK rotation and
        // its WaitNode, both tied to hasAssociatedOb, then the metadata update.
        Template template = new TemplateBuilder()
            .name("Rotate logservice cluster AK")
            .addNode(new PrepareRotateLogserviceAkTask())
            .andThen(new RotateLogserviceAkPrecheckTask())
            .andThen(new RotateLogserviceAkTask())
            .andThen(new RotateLibpalfInObserverAkTask(), ContextKey.OB_CLUSTER_IDS, hasAssociatedOb)
            .andThen(new WaitNode(), hasAssociatedOb)
            .andThen(new UpdateMetaWhenRotateLogserviceAkTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Lists cluster-scope parameter metadata minus hidden names and those whose minimum version
     * exceeds the given version. A blank or null version keeps every entry. Scope strings go
     * through Enum.valueOf after upper-casing, so an unknown scope throws
     * IllegalArgumentException.
     */
    public List<LogServiceParameterInfo> listParameterMeta(String version) {
        return logServiceParameterMetaRepository.findByScope("cluster")
                .stream()
                .filter(e -> !hiddenParamNames.contains(e.getName()))
                .filter(e -> isVersionCompatible(version, e.getMinVersion()))
                .map(e -> LogServiceParameterInfo.builder()
                        .name(e.getName())
                        .defaultValue(e.getDefaultValue())
                        .description(resolveParameterDescription(e))
                        .valueRange(buildValueRange(e.getValueType(), e.getMinValue(), e.getMaxValue()))
                        .needRestart(e.getNeedRestart())
                        .valueType(e.getValueType())
                        .scope(LogServiceParameterScope.valueOf(e.getScope().toUpperCase()))
                        .version(e.getMinVersion())
                        .readonly("readonly".equalsIgnoreCase(e.getEffectMode()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Result is cached per clusterId in "log-service.cluster.parameter"; updateClusterParameter
     * clears that entry. Requires a RUNNING cluster. Agent values are merged onto metadata rows,
     * so parameters the agent does not report still appear, with a null value.
     */
    @OcpCache(namespace = "log-service.cluster.parameter", identifier = "#clusterId")
    public List<LogServiceClusterParameter> listClusterParameters(Long clusterId) {
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        AgentExecutor executor = remoteExecutorFactory.createLogServiceAgentExecutor(clusterId);

        LogServiceBaseRequest request = LogServiceBaseRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .build();
        List<LogServiceParamInfo> agentParams = executor.listLogServiceParams(request);
        // If the agent repeats a name, the first occurrence wins instead of toMap throwing.
        Map<String, LogServiceParamInfo> agentParamMap = agentParams.stream()
                .collect(Collectors.toMap(LogServiceParamInfo::getName, p -> p, (a, b) -> a));

        // Get meta info, but filter out hidden parameters
        List<LogServiceParameterMetaEntity> metaList =
                logServiceParameterMetaRepository.findByScope("cluster");
        // Cluster version comes from the agent's min_oblogservice_version value. When it is absent
        // the version is null and isVersionCompatible keeps every parameter.
        String clusterVersion = Optional.ofNullable(agentParamMap.get("min_oblogservice_version"))
                .map(LogServiceParamInfo::getValue)
                .orElse(null);

        return metaList.stream()
                .filter(meta -> !hiddenParamNames.contains(meta.getName()))
                .filter(meta -> isVersionCompatible(clusterVersion, meta.getMinVersion()))
                .map(meta -> {
                    // Metadata without an agent value yields null value, create time and modify
                    // time.
                    LogServiceParamInfo agentParam = agentParamMap.get(meta.getName());
                    return LogServiceClusterParameter.builder()
                            .name(meta.getName())
                            .value(agentParam != null ? agentParam.getValue() : null)
                            .createTime(agentParam != null ? microsToOffsetDateTime(agentParam.getCreateTime()) : null)
                            .modifyTime(agentParam != null ? microsToOffsetDateTime(agentParam.getModifyTime()) : null)
                            .needRestart(meta.getNeedRestart())
                            .defaultValue(meta.getDefaultValue())
                            .description(resolveParameterDescription(meta))
                            .valueRange(buildValueRange(meta.getValueType(), meta.getMinValue(), meta.getMaxValue()))
                            .valueType(meta.getValueType())
                            .scope(LogServiceParameterScope.valueOf(meta.getScope().toUpperCase()))
                            .readonly("readonly".equalsIgnoreCase(meta.getEffectMode()))
                            .build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Checks RUNNING, refuses hidden and unknown or readonly names, normalizes the value, sets it
     * through the agent, waits for the agent task, rereads to confirm the exact value, then clears
     * the cached list. The returned model has no create or modify time.
     */
    @Transactional(rollbackFor = Exception.class)
    public LogServiceClusterParameter updateClusterParameter(Long clusterId, LogServiceParameterParam param) {
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        ExceptionUtils.require(LogServiceClusterStatus.RUNNING.equals(cluster.getStatus()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), cluster.getStatus());

        // Hidden names cannot be set even if they exist in metadata.
        ExceptionUtils.require(!hiddenParamNames.contains(param.getName()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(), "cannot modify system parameter");

        // Validate parameter name exists in metadata and is not readonly
        Optional<LogServiceParameterMetaEntity> metaOpt =
                logServiceParameterMetaRepository.findByNameAndScope(param.getName(), "cluster");
        // The name must exist with cluster scope and its effect mode must not be "readonly"; meta
        // is only read after this passes.
        ExceptionUtils.require(metaOpt.isPresent() && !"readonly".equals(metaOpt.get().getEffectMode()),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, cluster.getName(),
                "unknown or readonly parameter: " + param.getName());

        LogServiceParameterMetaEntity meta = metaOpt.get();

        // Call agent to update parameter
        AgentExecutor executor = remoteExecutorFactory.createLogServiceAgentExecutor(clusterId);

        // Surrounding whitespace is removed, and BOOL values are lower-cased: " TRUE " becomes
        // "true", which is the string later compared in verification.
        String normalizedValue = param.getValue().trim();
        if ("BOOL".equalsIgnoreCase(meta.getValueType())) {
            normalizedValue = normalizedValue.toLowerCase();
        }
        LogServiceSetParamRequest request = LogServiceSetParamRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .name(param.getName())
                .value(normalizedValue)
                .build();
        log.info("Updating cluster parameter, clusterId={}, name={}, value={}",
                clusterId, param.getName(), normalizedValue);
        AsyncTaskResult result = executor.setLogServiceParam(request);

        // Wait for parameter update to complete
        AgentAsyncTaskHelper.waitForExecuteFinish(executor, result.getTaskToken(), 3, Duration.ofMinutes(5));

        // Verify parameter was applied by re-querying
        verifyParameterApplied(executor, cluster, param.getName(), normalizedValue);
        // Reached only after verification passes, so a failed update leaves the cached list as it
        // was.
        cacheEventPublisher.cleanCache(CacheKey.of("log-service.cluster.parameter", clusterId));

        return LogServiceClusterParameter.builder()
                .name(param.getName())
                .value(normalizedValue)
                .needRestart(meta.getNeedRestart())
                .defaultValue(meta.getDefaultValue())
                .description(resolveParameterDescription(meta))
                .valueRange(buildValueRange(meta.getValueType(), meta.getMinValue(), meta.getMaxValue()))
                .valueType(meta.getValueType())
                .scope(LogServiceParameterScope.valueOf(meta.getScope().toUpperCase()))
                .readonly("readonly".equalsIgnoreCase(meta.getEffectMode()))
                .build();
    }

    /**
     * Re-lists all parameters and takes the first with the exact name. A missing name yields null
     * and fails. Example: expected "true", agent reports "True", so the update is rejected.
     */
    private void verifyParameterApplied(AgentExecutor executor, LogServiceClusterEntity cluster,
                                        String name, String expectedValue) {
        LogServiceBaseRequest request = LogServiceBaseRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .build();
        List<LogServiceParamInfo> params = executor.listLogServiceParams(request);
        String actualValue = params.stream()
                .filter(p -> name.equals(p.getName()))
                .map(LogServiceParamInfo::getValue)
                .findFirst()
                .orElse(null);
        ExceptionUtils.require(expectedValue.equals(actualValue),
                ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, name,
                String.format("parameter apply verification failed: expected=%s, actual=%s", expectedValue, actualValue));
    }

    /**
     * For each saved zone, finds the package picked for that zone name and reserves that zone's
     * hosts under the cluster's service name and version with the package id. A zone with no
     * package raises FILE_META_NOT_FOUND.
     */
    private void registerHostService(LogServiceClusterEntity cluster, Map<String, SoftwarePackageMeta> softwarePackageMetaMap) {
        for (LogServiceZoneEntity zone : cluster.getZones()) {
            SoftwarePackageMeta softwarePackageMeta = softwarePackageMetaMap.get(zone.getName());
            ExceptionUtils.require(softwarePackageMeta != null, ErrorCodes.FILE_META_NOT_FOUND, "oblogservice", zone.getName());
            List<Long> hostIds = zone.getServers().stream().map(LogServiceServerEntity::getHostId).collect(Collectors.toList());
            hostServiceManager.reserveHosts(hostIds, HostServiceType.LOG_SERVICE, cluster.serviceName(), cluster.getVersion(), softwarePackageMeta.getId());
        }
    }

    // ========== Parameter Template Management ==========

    @Transactional(rollbackFor = Exception.class)
    public Page<LogServiceParameterTemplate> listParameterTemplates(String nameLike, Pageable pageable) {
        // Conjunction matches every row, so a blank filter lists all templates.
        Specification<LogServiceParameterTemplateEntity> spec = (root, query, cb) -> cb.conjunction();
        if (StringUtils.isNotBlank(nameLike)) {
            // Substring match with % on both sides. Any % or _ in nameLike keeps its LIKE wildcard
            // meaning.
            spec = (root, query, cb) -> cb.like(root.get("name"), "%" + nameLike + "%");
        }
        return logServiceParameterTemplateRepository.findAll(spec, pageable)
                .map(this::mapTemplateToModel);
    }

    @Transactional(rollbackFor = Exception.class)
    public LogServiceParameterTemplate getParameterTemplate(Long id) {
        return mapTemplateToModel(nullSafeGetTemplateEntity(id));
    }

    /**
     * Checks the name is free, removes duplicate parameter names, requires each name to be a
     * settable cluster parameter, stamps creator and modifier as the current user, and saves with
     * a flush.
     */
    @Transactional(rollbackFor = Exception.class)
    public LogServiceParameterTemplate createParameterTemplate(LogServiceParameterTemplateParam param) {
        checkTemplateNameNotExist(param.getName());
        param = normalizeTemplateParam(param);
        validateParameterNames(param.getParameters());
        LogServiceParameterTemplateEntity entity = mapTemplateParamToEntity(param);
        setCreator(entity);
        setModifier(entity);
        return mapTemplateToModel(logServiceParameterTemplateRepository.saveAndFlush(entity));
    }

    @Transactional(rollbackFor = Exception.class)
    public LogServiceParameterTemplate updateParameterTemplate(Long id, LogServiceParameterTemplateParam param) {
        LogServiceParameterTemplateEntity entity = nullSafeGetTemplateEntity(id);
        // Uniqueness is checked only when the name changes, so saving under the current name does
        // not collide with itself.
        if (!StringUtils.equals(entity.getName(), param.getName())) {
            checkTemplateNameNotExist(param.getName());
        }
        param = normalizeTemplateParam(param);
        validateParameterNames(param.getParameters());
        entity.setName(param.getName());
        entity.setDescription(param.getDescription());

        // Reuse existing item IDs for items with the same name.
        Map<String, Long> itemName2Id = new HashMap<>();
        entity.getItems().forEach(item -> itemName2Id.put(item.getName(), item.getId()));
        List<LogServiceParameterTemplateItemEntity> newItems = param.getParameters() == null
                ? new ArrayList<>()
                : param.getParameters().stream().map(p -> LogServiceParameterTemplateItemEntity.builder()
                        .id(itemName2Id.get(p.getName()))
                        .name(p.getName())
                        .value(p.getValue())
                        .template(entity)
                        .build()).toList();
        // The existing collection is cleared and refilled rather than replaced, so names absent
        // from the new list are dropped from it.
        entity.getItems().clear();
        entity.getItems().addAll(newItems);
        setModifier(entity);
        return mapTemplateToModel(logServiceParameterTemplateRepository.saveAndFlush(entity));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteParameterTemplate(Long id) {
        LogServiceParameterTemplateEntity entity = nullSafeGetTemplateEntity(id);
        logServiceParameterTemplateRepository.delete(entity);
    }

    private LogServiceParameterTemplateEntity nullSafeGetTemplateEntity(Long id) {
        return logServiceParameterTemplateRepository.findById(id)
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_NOT_FOUND, id));
    }

    /**
     * findByNameEquals must return nothing for the name to be accepted.
     */
    private void checkTemplateNameNotExist(String name) {
        ExceptionUtils.require(
                logServiceParameterTemplateRepository.findByNameEquals(name).isEmpty(),
                ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS, name);
    }

    /**
     * A null list passes. Otherwise every name must exist with cluster scope and an effect mode
     * other than "readonly"; the first failing name throws.
     */
    private void validateParameterNames(List<LogServiceParameterTemplate.ParameterItem> items) {
        if (items == null) {
            return;
        }
        items.forEach(p -> ExceptionUtils.require(
                logServiceParameterMetaRepository.existsByNameAndScopeAndEffectModeNot(
                        p.getName(), "cluster", "readonly"),
                ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_INVALID_PARAM, p.getName()));
    }

    /**
     * Removes duplicate names: the last value wins but the first position is kept, since
     * LinkedHashMap keeps insertion order on re-put. Example: [a=1, b=2, a=3] becomes [a=3, b=2].
     */
    private LogServiceParameterTemplateParam normalizeTemplateParam(LogServiceParameterTemplateParam param) {
        if (param.getParameters() == null) {
            return param;
        }
        Map<String, LogServiceParameterTemplate.ParameterItem> map = new LinkedHashMap<>();
        param.getParameters().forEach(p -> map.put(p.getName(), p));
        param.setParameters(new ArrayList<>(map.values()));
        return param;
    }

    /**
     * Each item points back to the new template entity, so the items are tied to their parent when
     * it is saved.
     */
    private LogServiceParameterTemplateEntity mapTemplateParamToEntity(LogServiceParameterTemplateParam param) {
        LogServiceParameterTemplateEntity entity = LogServiceParameterTemplateEntity.builder()
                .name(param.getName())
                .description(param.getDescription())
                .build();
        List<LogServiceParameterTemplateItemEntity> items = param.getParameters() == null
                ? new ArrayList<>()
                : param.getParameters().stream()
                .map(p -> LogServiceParameterTemplateItemEntity.builder()
                        .name(p.getName())
                        .value(p.getValue())
                        .template(entity)
                        .build())
                .collect(Collectors.toList());
        entity.setItems(items);
        return entity;
    }

    /**
     * Null items become an empty list, and a missing creator or modifier leaves its user name
     * null.
     */
    private LogServiceParameterTemplate mapTemplateToModel(LogServiceParameterTemplateEntity entity) {
        List<LogServiceParameterTemplate.ParameterItem> parameters = entity.getItems() == null
                ? new ArrayList<>()
                : entity.getItems().stream()
                .map(item -> LogServiceParameterTemplate.ParameterItem.builder()
                        .name(item.getName())
                        .value(item.getValue())
                        .build())
                .collect(Collectors.toList());
        return LogServiceParameterTemplate.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .createUser(entity.getCreator() != null ? entity.getCreator().getUsername() : null)
                .updateUser(entity.getModifier() != null ? entity.getModifier().getUsername() : null)
                .parameters(parameters)
                .build();
    }

    /**
     * Only the user id is set, so the entity refers to the current user by id alone.
     */
    private void setCreator(LogServiceParameterTemplateEntity entity) {
        UserEntity user = new UserEntity();
        user.setId(authenticationFacade.currentUserId());
        entity.setCreator(user);
    }

    private void setModifier(LogServiceParameterTemplateEntity entity) {
        UserEntity user = new UserEntity();
        user.setId(authenticationFacade.currentUserId());
        entity.setModifier(user);
    }

    /**
     * Lists packages for the version's short form and build number, indexes them by "os.arch"
     * (first wins on duplicates), then picks one per zone. Example: a zone with system "el7" and
     * architecture "x86_64" looks up "el7.x86_64", and if it is missing creation fails.
     */
    private Map<String, SoftwarePackageMeta> buildZoneMixedArchRpm(CreateLogServiceClusterParam param) {
        ObVersion version = new ObVersion(param.getVersion());
        List<SoftwarePackageMeta> softwarePackageMetas = softwarePackageService.listPackage(
            FileType.LOG_SERVICE_INSTALL_PACKAGE, "oblogservice",
            version.getShortVersion(), String.valueOf(version.getBuildNumber())
        );
        // operatingSystem + architecture, e.g centos.x86_64
        Map<String, SoftwarePackageMeta> rpmByOsAndArch = softwarePackageMetas.stream()
            .collect(Collectors.toMap(
                meta -> meta.getOperatingSystem() + "." + meta.getArchitecture(),
                meta -> meta,
                (first, second) -> first
            ));
        // zoneName -> rpmMeta
        Map<String, SoftwarePackageMeta> zone2Rpm = new HashMap<>();
        for (CreateLogServiceClusterParam.ZoneSpec zoneSpec : param.getZones()) {
            String rpmKey = zoneSpec.getPackageOperatingSystem() + "." + zoneSpec.getArchitecture();
            SoftwarePackageMeta rpm = rpmByOsAndArch.get(rpmKey);
            ExceptionUtils.require(rpm != null, ErrorCodes.FILE_META_NOT_FOUND,
                "oblogservice", rpmKey);
            zone2Rpm.put(zoneSpec.getName(), rpm);
            log.info(
                "Matched log service rpm, zoneName={}, packageOperatingSystem={}, architecture={}, rpmName={}",
                zoneSpec.getName(), zoneSpec.getPackageOperatingSystem(), zoneSpec.getArchitecture(),
                rpm.getFileName());
        }
        return zone2Rpm;
    }

    /**
     * Blank versions, and versions the comparison cannot parse, count as unsupported. The error
     * reports both the given version and the minimum.
     */
    private void validateLogServicePackageVersion(String packageVersion) {
        boolean supported = false;
        if (StringUtils.isNotBlank(packageVersion)) {
            try {
                supported = ObSdkUtils.versionAfter(packageVersion, MIN_LOG_SERVICE_PACKAGE_VERSION);
            } catch (RuntimeException e) {
                log.warn("Failed to compare log service package version, version={}, minVersion={}",
                    packageVersion, MIN_LOG_SERVICE_PACKAGE_VERSION);
            }
        }
        ExceptionUtils.require(
            supported,
            ErrorCodes.LOG_SERVICE_PACKAGE_VERSION_NOT_SUPPORTED,
            packageVersion, MIN_LOG_SERVICE_PACKAGE_VERSION
        );
    }

    /**
     * Convert microseconds (long) to OffsetDateTime
     */
    private static OffsetDateTime microsToOffsetDateTime(Long microseconds) {
        // Zero is treated like null and yields no time.
        if (microseconds == null || microseconds == 0L) {
            return null;
        }
        // Splits micros into whole seconds and leftover nanos: 1_700_000_000_123_456 gives second
        // 1_700_000_000 and nano 123_456_000, set at UTC.
        return Instant.ofEpochSecond(microseconds / 1_000_000, (microseconds % 1_000_000) * 1000)
                .atOffset(ZoneOffset.UTC);
    }

    /**
     * Resolve parameter description from i18n key for current locale.
     */
    private String resolveParameterDescription(LogServiceParameterMetaEntity meta) {
        // A null meta or blank i18n key gives no description, and a blank resolved text also gives
        // null rather than an empty string.
        if (meta == null || StringUtils.isBlank(meta.getDescriptionI18nKey())) {
            return null;
        }
        String resolved = i18nFieldResolver.resolve(meta.getDescriptionI18nKey(), LocaleContextHolder.getLocale());
        return StringUtils.isNotBlank(resolved) ? resolved : null;
    }

    /**
     * BOOL types are presented as an ENUM of "true,false" with no bounds. Other types pass their
     * type and the stored bounds through unchanged.
     */
    private static LogServiceParameterValueRange buildValueRange(String valueType, String minValue, String maxValue) {
        if ("BOOL".equalsIgnoreCase(valueType)) {
            return new LogServiceParameterValueRange("ENUM", "true,false", null, null);
        }
        return new LogServiceParameterValueRange(valueType, null, maxValue, minValue);
    }

    /**
     * Errs toward inclusion: a missing version on either side, or a failed comparison, counts as
     * compatible. Otherwise the parameter is kept when compareShortVersion reports the cluster
     * version at or above its minimum.
     */
    private boolean isVersionCompatible(String clusterVersion, String minVersion) {
        if (minVersion == null || minVersion.isBlank() || clusterVersion == null || clusterVersion.isBlank()) {
            return true;
        }
        try {
            return Version.compareShortVersion(clusterVersion, minVersion) >= 0;
        } catch (Exception e) {
            log.warn("Failed to compare logservice version, clusterVersion={}, minVersion={}",
                    clusterVersion, minVersion);
            return true;
        }
    }
}
