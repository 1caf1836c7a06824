/*
 * Serves the config-URL endpoints for OB clusters and tenants: reads root-server lists, tenant
 * lists and service names from ConfigServerCacheHolder, and writes cluster, tenant and group rows
 * through the mappers and ClusterGroupService. Most write methods follow one order: validate the
 * input and that the cluster exists, change rows inside a transaction that rolls back on any
 * exception, then update or invalidate the local cache and publish a RefreshClusterCacheEvent
 * through DistributedEventPublisher. The isVersion1/isVersion2 and cluster-id flags on
 * ConfigUrlCommonRequestParams choose between paths keyed by cluster name alone and paths keyed by
 * name plus OB cluster id. When multi-cluster mode is enabled, root-server updates and obproxy
 * cluster lookups also go to McConfigServerRepo.
 */
package com.veldevel.ocp.configurl;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.configurl.cache.ConfigServerCacheHolder;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.DeleteObRootServiceInfoResult;
import com.veldevel.ocp.configurl.model.DeleteObTenantInfoParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameResult;
import com.veldevel.ocp.configurl.model.GetServiceNameInfoParam;
import com.veldevel.ocp.configurl.model.ModifyObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ObClusterIdcInfo;
import com.veldevel.ocp.configurl.model.RegisterObRootServiceResult;
import com.veldevel.ocp.configurl.model.RegisterObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ServiceNameInfo;
import com.veldevel.ocp.configurl.model.ServiceNameInfoResult;
import com.veldevel.ocp.configurl.model.TenantBasicInfo;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.dao.McConfigServerRepo;
import com.veldevel.ocp.core.configurl.dao.ObClusterIdcInfoMapper;
import com.veldevel.ocp.core.configurl.dao.ObClusterIdcRegion;
import com.veldevel.ocp.core.configurl.dao.ObClusterMapper;
import com.veldevel.ocp.core.configurl.dao.ObClusterRootserver;
import com.veldevel.ocp.core.configurl.dao.ObProxyClusterMapper;
import com.veldevel.ocp.core.configurl.dao.ObTenantMapper;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.configurl.model.ObClusterInfo;
import com.veldevel.ocp.core.configurl.model.ObTenantInfo;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterGroupService;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ConfigUrlService {

    @Autowired
    private ObClusterMapper clusterMapper;

    @Autowired
    private ObTenantMapper tenantMapper;

    @Autowired
    private ObClusterIdcInfoMapper clusterIdcInfoMapper;

    @Autowired
    private ConfigUrlClusterIdService clusterIdService;

    @Autowired
    private ClusterGroupService clusterGroupService;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private McConfigServerRepo mcConfigServerRepo;

    @Autowired
    private ObProxyClusterMapper obProxyClusterMapper;

    /**
     * When false, getRootServiceInfo rejects any request for the cluster named by
     * obproxyMetadbClusterName.
     */
    @Value("${ocp.system.obproxy.metadb.enabled:false}")
    private boolean obproxyMetadbEnabled;

    /**
     * Cluster name that is gated by obproxyMetadbEnabled; compared case-sensitively with the
     * requested name.
     */
    @Value("${ocp.system.obproxy.metadb.cluster-name:obdv1}")
    private String obproxyMetadbClusterName;

    @Autowired
    private ConfigServerCacheHolder configServerCacheHolder;

    @Autowired
    private DistributedEventPublisher distributedEventPublisher;

    /**
     * Loads the cached root-server JSON strings for a cluster, parses the non-blank ones into
     * RootServerInfoV2, optionally sets the region-to-IDC map on each entry, sorts them and
     * returns either the first entry or the whole list. Version 1 and cluster-id queries get a
     * single object; other queries get every entry for the name.
     */
    public CommonResult<?> getRootServiceInfo(ConfigUrlCommonRequestParams params, boolean getRegionIdcInfo) {
        String clusterName = params.getClusterName();
        // Checked before any cache lookup, so a disabled metadb cluster is rejected even if the
        // cache holds data for it.
        if (!obproxyMetadbEnabled && Objects.equals(obproxyMetadbClusterName, clusterName)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OBPROXY_METADB_NOT_ENABLED);
        }
        Long clusterId = params.getClusterId();

        List<String> rootServers;
        // Both helpers throw a bad request when the cache returns nothing, so past this point the
        // list is non-empty but may still hold blank strings.
        if (params.queryWithClusterId()) {
            rootServers = getRootServersByClusterNameAndId(clusterName, clusterId);
        } else {
            rootServers = getRootServerByClusterName(clusterName);
        }
        // Blank entries are dropped before parsing; a cache entry holding only one blank string
        // passes the helper's emptiness check but leaves data empty here, which raises the
        // unexpected-error code below instead of the not-exist code.
        List<RootServerInfoV2> data = rootServers.stream().filter(StringUtils::isNotBlank)
                .map(RootServerInfoV2::fromRootserverJson)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(data)) {
            throw new UnexpectedException(ErrorCodes.CONFIGURL_ROOT_SERVER_INFO_EMPTY);
        }

        if (getRegionIdcInfo) {
            // The map is built once per call from every IDC row for the cluster name, not the id,
            // and the same map instance is set on every entry.
            Map<String, Set<String>> regionIdcInfo = getRegionIdcInfo(clusterName);
            data.forEach(item -> item.setRegion(regionIdcInfo));
        }

        // Sorting decides which entry becomes data.get(0) for the single-result branches below.
        data.sort(RootServerInfoV2::compare);

        // return response by api version
        if (params.isVersion1()) {
            // A first entry with a null type is accepted; only a known type other than PRIMARY is
            // an error for version 1 callers.
            if (data.get(0).getType() != null && data.get(0).getType() != ObClusterType.PRIMARY) {
                throw new UnexpectedException(ErrorCodes.CONFIGURL_NO_PRIMARY_CLUSTER);
            }
            return CommonResult.success(data.get(0));
        }

        if (params.queryWithClusterId()) {
            return CommonResult.success(data.get(0));
        }

        return CommonResult.success(data);
    }

    /**
     * Cache lookup for one name and cluster id; a null or empty result is reported as a cluster
     * that does not exist.
     */
    private List<String> getRootServersByClusterNameAndId(String clusterName, Long clusterId) {
        List<String> rootServers = configServerCacheHolder.getRootServerInfo(clusterName, clusterId);
        if (CollectionUtils.isEmpty(rootServers)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
        return rootServers;
    }

    private List<String> getRootServerByClusterName(String clusterName) {
        // A null id selects the name-only cache key, the same key the version 1 branch of
        // updateRootServer writes.
        List<String> rootServers = configServerCacheHolder.getRootServerInfo(clusterName, null);
        if (CollectionUtils.isEmpty(rootServers)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
        return rootServers;
    }

    /**
     * Parses the posted root-server JSON, stamps it, checks that the name inside it matches the
     * request, then writes it to the cluster table and the cache. Version 2 stores the
     * re-serialized object keyed by name and id and may publish a refresh event; other versions
     * store the raw request string keyed by name only. Returns the parsed object, including the
     * new timestamp, in both cases.
     */
    @Transactional(rollbackFor = Exception.class)
    public RootServerInfoV2 updateRootServer(ConfigUrlCommonRequestParams param, String rootServer) {
        String clusterName = param.getClusterName();
        Long clusterId = param.getClusterId();
        validateParameter("clusterName not set", StringUtils.isNotBlank(clusterName));
        RootServerInfoV2 rootServerInfo = RootServerInfoV2.fromRootserverJson(rootServer);
        // Milliseconds times 1000 gives microseconds, e.g. 1,234 ms becomes 1,234,000; this
        // overwrites any timestamp in the body, but only the version 2 branch persists it, since
        // the other branch stores the raw string.
        rootServerInfo.setTimestamp(System.currentTimeMillis() * 1000);
        // Runs before any write, so a mismatched body changes nothing.
        checkClusterNameConsistent(clusterName, rootServerInfo);

        int affectRows;
        if (param.isVersion2()) {
            // The type must be present for version 2: it is stored as the cluster type column, and
            // needRefreshCache calls equals on it without a null check.
            String clusterType = Optional.ofNullable(rootServerInfo.getType()).map(ObClusterType::toString).orElse(null);
            validateParameter("clusterType not set in request body, expect in [Type] field",
                    StringUtils.isNotBlank(clusterType));
            String rootserverJson = JsonUtils.toJsonString(rootServerInfo);
            affectRows = updateRootServerByClusterId(clusterName, clusterId, rootserverJson, clusterType);

            // Runs after the local row update; an exception here propagates and rolls back the
            // whole method.
            if (ocpClusterProperty.isMultiClusterModeEnabled()) {
                updateMcObClusterRootServer(clusterName, clusterId, clusterType, rootserverJson);
            }
            // Must run before putOrUpdate below: it compares the posted type with what the cache
            // still holds, and after the update it would always see the new type and return false.
            if (needRefreshCache(clusterName, clusterId, rootServerInfo)) {
                distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
            }
            configServerCacheHolder.putOrUpdate(clusterName, clusterId, rootserverJson);
        } else {
            // The name-only path checks that some row with the name exists, publishes no refresh
            // event and does not touch the multi-cluster store.
            affectRows = updateRootServerByClusterName(clusterName, rootServer);
            configServerCacheHolder.putOrUpdate(clusterName, null, rootServer);
        }
        log.info("updateRootServer, clusterName={}, clusterId={}, affectRows={}",
                clusterName, clusterId, affectRows);
        return rootServerInfo;
    }

    /**
     * Returns true when the cache has no non-empty entry for the key or when the first entry's
     * type differs from the posted one, e.g. cached PRIMARY and posted STANDBY gives true, and the
     * same type gives false. Any exception, such as a parse failure or a null list from the cache,
     * also yields true, so a failed check leads to a refresh.
     */
    private boolean needRefreshCache(String clusterName, Long clusterId, RootServerInfoV2 rootServerInfo) {
        try {
            List<String> rootServerJson = configServerCacheHolder.getRootServerInfo(clusterName, clusterId);
            rootServerJson = rootServerJson.stream()
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(rootServerJson)) {
                return true;
            }
            RootServerInfoV2 currentInfo = RootServerInfoV2.fromRootserverJson(rootServerJson.get(0));
            return !rootServerInfo.getType().equals(currentInfo.getType());
        } catch (Exception ex) {
            log.warn("Failed to check need refresh cache for cluster {}:{}", clusterName, clusterId, ex);
            return true;
        }
    }

    /**
     * The body names its cluster in ObCluster, falling back to ObRegion when that is empty; e.g.
     * ObCluster empty, ObRegion "c1" and request name "c1" passes, while ObRegion "c2" fails. The
     * comparison is case-sensitive.
     */
    private void checkClusterNameConsistent(String clusterName, RootServerInfoV2 rootServerInfo) {
        String realClusterName = rootServerInfo.getObCluster();
        if (StringUtils.isEmpty(realClusterName)) {
            realClusterName = rootServerInfo.getObRegion();
        }
        validateParameter("clusterName or obRegion not set in root server info",
                StringUtils.isNotBlank(realClusterName));
        validateParameter("clusterName isn't consistent between param and root server info",
                StringUtils.equals(clusterName, realClusterName));
    }

    /**
     * Writes the same root-server JSON and type to the multi-cluster store, keyed like the local
     * row by name and OB cluster id.
     */
    private void updateMcObClusterRootServer(final String clusterName,
            final Long clusterId, final String clusterType, final String rootserverJson) {
        log.info("begin update mc ob cluster root server.");
        mcConfigServerRepo.updateObClusterRootServer(clusterName, clusterId, clusterType, rootserverJson);
        log.info("update mc ob cluster root server success.");
    }

    /**
     * The existence check raises a bad request first; the returned row count is only logged by the
     * caller.
     */
    private int updateRootServerByClusterName(String clusterName, String rootServer) {
        validateClusterExists(clusterName);
        return clusterMapper.updateRootserverByName(clusterName, rootServer);
    }

    /**
     * validateClusterIdExists also rejects a null clusterId, so a version 2 update without an id
     * fails here as an invalid parameter.
     */
    private int updateRootServerByClusterId(String clusterName, Long clusterId, String rootServer, String clusterType) {
        validateClusterIdExists(clusterName, clusterId);
        return clusterMapper.updateRootserverByNameAndObClusterId(clusterName, clusterId, rootServer, clusterType);
    }

    /**
     * Takes a cluster identified by name and OB cluster id offline; version 1 requests are
     * rejected outright. The stored type must parse as an ObClusterType, otherwise the offline is
     * refused.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteRootServiceInfo(ConfigUrlCommonRequestParams params) {
        if (params.isVersion1()) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_VERSION1_OFFLINE_UNSUPPORTED);
        }

        String clusterName = params.getClusterName();
        Long clusterId = params.getClusterId();
        validateClusterIdExists(clusterName, clusterId);
        ObClusterRootserver cluster = clusterMapper.selectByNameAndObClusterId(clusterName, clusterId);
        try {
            // The parsed value is not kept; the call serves only as a check, and any exception
            // from it, not just an unknown value, maps to the unsupported-offline error.
            ObClusterType.fromValue(cluster.getType());
        } catch (Exception ex) {
            log.error("ob cluster type is unknown, obClusterName={}, obClusterId={}", clusterName, clusterId);
            throw new BadRequestException(ErrorCodes.CONFIGURL_ORDINARY_OFFLINE_UNSUPPORTED);
        }

        // The local cache is not changed directly here; only the refresh event follows.
        int affectRows = clusterMapper.offlineByNameAndObClusterId(clusterName, clusterId);

        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        log.info("offline ob cluster, obClusterName={}, obClusterId={}, affectRows={}",
                clusterName, clusterId, affectRows);
    }

    /**
     * Creates the cluster row for a name and OB cluster id that has no root server stored yet,
     * creating a cluster group named after the cluster when none exists. A second registration for
     * the same pair is rejected once any root server is stored for it.
     */
    @Transactional(rollbackFor = Exception.class)
    public RegisterObRootServiceResult registerObRootService(String clusterName, Long clusterId) {
        List<String> rootServers = clusterMapper.selectRootServerByNameAndObClusterId(clusterName, clusterId);
        if (CollectionUtils.isNotEmpty(rootServers)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_ROOT_SERVER_ALREADY_REGISTERED);
        }

        // Groups are shared by name, so registering a second cluster id under an existing name
        // reuses that group's id.
        ObClusterGroupEntity group = clusterGroupService.getByName(clusterName);
        long groupId;
        if (group == null) {
            groupId = clusterGroupService.create(clusterName,
                    String.format("%s, create by ConfigUrl register API", clusterName));
        } else {
            groupId = group.getId();
        }

        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(clusterName);
        cluster.setObClusterId(clusterId);
        cluster.setGroupId(groupId);
        // The OB version is a fixed literal here, not taken from the request.
        cluster.setObVersion("4.2.4.0");

        int affectRows = clusterMapper.insert(cluster);
        log.info("register ob cluster, clusterName={}, clusterId={}, affectRows={}, id={}",
                clusterName, clusterId, affectRows, cluster.getId());

        RegisterObRootServiceResult result = RegisterObRootServiceResult.create(clusterName, cluster.getObClusterId());

        // Puts a null root-server JSON under the new name and id; the first updateRootServer call
        // for the pair replaces it.
        configServerCacheHolder.putOrUpdate(clusterName, clusterId, null);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        return result;
    }

    /**
     * Deletes the cluster row for a name and OB cluster id and then every tenant row of that
     * cluster, returning the same result shape as registration.
     */
    @Transactional(rollbackFor = Exception.class)
    public RegisterObRootServiceResult unregisterObRootService(String clusterName, Long clusterId) {
        validateClusterIdExists(clusterName, clusterId);
        // Read before the delete because tenant rows are removed by the internal row id from
        // clusterInfo, not by the OB cluster id, and the row is gone afterwards.
        ObClusterInfo clusterInfo = clusterMapper.selectObClusterByNameAndObClusterId(clusterName, clusterId);

        int affectRows = clusterMapper.deleteByNameAndObClusterId(clusterName, clusterId);

        log.info("Delete cluster info {}:{} success, affectRows:{}", clusterName, clusterId, affectRows);
        affectRows = tenantMapper.deleteTenantByClusterId(clusterInfo.getId());

        log.info("Delete all tenant info success, affectRows:{}", affectRows);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        return RegisterObRootServiceResult.create(clusterName, clusterId);
    }

    /**
     * Returns IDC and region rows for one cluster or for every cluster row sharing the name,
     * depending on isSingleClusterQuery. A single query picks the cluster by id for version 2 and
     * the latest primary by name otherwise; finding nothing is a bad request in either mode.
     */
    public CommonResult<?> getObIdcRegionInfo(ConfigUrlCommonRequestParams params) {
        String clusterName = params.getClusterName();
        validateParameter("clusterName not set", StringUtils.isNotBlank(clusterName));
        if (params.isSingleClusterQuery()) {
            Long clusterId = params.getClusterId();

            ObClusterRootserver cluster;
            if (params.isVersion2()) {
                cluster = clusterMapper.selectByNameAndObClusterId(clusterName, clusterId);
            } else {
                cluster = clusterMapper.selectLatestPrimaryByName(clusterName);
            }
            if (null == cluster) {
                throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
            }
            ObClusterIdcInfo regionIdcInfoDo = buildObClusterIdcInfo(cluster);
            return CommonResult.success(regionIdcInfoDo);
        }

        // The list mode ignores any cluster id and builds one ObClusterIdcInfo per row with the
        // name.
        List<ObClusterRootserver> clusters = clusterMapper.selectByName(clusterName);
        if (clusters.isEmpty()) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }

        List<ObClusterIdcInfo> regionIdcInfoDos = clusters.stream()
                .map(this::buildObClusterIdcInfo).collect(Collectors.toList());
        return CommonResult.success(regionIdcInfoDos);
    }

    /**
     * Builds the result from the row's name and OB cluster id, then fills the IDC list with a
     * second query.
     */
    private ObClusterIdcInfo buildObClusterIdcInfo(ObClusterRootserver cluster) {
        ObClusterIdcInfo regionIdcInfoDo = new ObClusterIdcInfo(cluster.getName(), cluster.getObClusterId());
        fillIdcInfo(regionIdcInfoDo);
        return regionIdcInfoDo;
    }

    private void fillIdcInfo(ObClusterIdcInfo regionIdcInfoDo) {
        // Queried with the region name and id read back from the object built in
        // buildObClusterIdcInfo.
        List<ObClusterIdcRegion> regionIdcInfoList = clusterIdcInfoMapper
                .selectIdcRegionInfoByClusterNameAndId(regionIdcInfoDo.getObRegion(),
                        regionIdcInfoDo.getObRegionId());
        regionIdcInfoDo.setIdcList(regionIdcInfoList);
    }

    /**
     * Removes everything stored under a cluster name, across all of its cluster ids: tenants,
     * cluster rows, cluster-id records and the cluster group, and reports how many of each were
     * deleted. There is no existence check, so an unknown name returns all counts as zero.
     */
    @Transactional(rollbackFor = Exception.class)
    public DeleteObRootServiceInfoResult deleteObRootServiceInfoByClusterName(String clusterName) {
        validateParameter("clusterName not set", StringUtils.isNotEmpty(clusterName));

        // Tenants are deleted first, while the cluster rows they belong to still exist.
        int deleteTenantCount = tenantMapper.deleteTenantByClusterName(clusterName);
        int deletedRsInfoCount = clusterMapper.deleteByName(clusterName);
        int deleteClusterIdCount = clusterIdService.deleteByClusterName(clusterName);
        int deleteClusterGroupCount = clusterGroupService.deleteByName(clusterName);

        DeleteObRootServiceInfoResult result = new DeleteObRootServiceInfoResult();
        result.setClusterName(clusterName);
        result.setDeleteTenantCount(deleteTenantCount);
        result.setDeletedRsInfoCount(deletedRsInfoCount);
        result.setDeleteClusterIdCount(deleteClusterIdCount);
        result.setDeleteClusterGroupCount(deleteClusterGroupCount);

        // Drops the local cache entry for the name before publishing the refresh event.
        configServerCacheHolder.invalidate(clusterName);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));

        log.info("deleteObRootServiceInfoByClusterName done, result={}", result);
        return result;
    }

    /**
     * Returns, for each requested service name that has tenants, the tenant list plus an MD5 of
     * its JSON. Service names with no tenants are absent from the result, and the result order
     * follows the grouping map's iteration, not the request order.
     */
    public ServiceNameInfoResult getObTenantInfoByServiceNames(GetServiceNameInfoParam param) {
        List<String> serviceNames = param.getServiceNames();
        // A null or empty obproxy cluster name skips the existence check and is passed to the
        // cache unchanged.
        if (StringUtils.isNotEmpty(param.getObproxyClusterName())) {
            ExceptionUtils.require(obproxyClusterExists(param.getObproxyClusterName()),
                    ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, param.getObproxyClusterName());
        }
        if (CollectionUtils.isEmpty(serviceNames)) {
            return ServiceNameInfoResult.emptyResult();
        }

        List<ObTenantInfo> obTenantInfos = configServerCacheHolder.getObTenantInfos(param.getObproxyClusterName(), serviceNames);
        Map<String, List<ObTenantInfo>> serviceNameMap = obTenantInfos.stream()
                .collect(Collectors.groupingBy(ObTenantInfo::getServiceName));
        List<ServiceNameInfo> serviceNameInfos = new ArrayList<>();
        serviceNameMap.forEach((sv, tenants) -> {
            List<TenantBasicInfo> tenantInfos = tenants.stream()
                    .map(TenantBasicInfo::fromObTenantInfo).collect(Collectors.toList());
            ServiceNameInfo serviceNameInfo = new ServiceNameInfo();
            serviceNameInfo.setServiceName(sv);
            serviceNameInfo.setTenantInfoList(tenantInfos);
            // Hashing the serialized list means any change in a tenant's fields or in list order
            // changes the MD5.
            serviceNameInfo.setMd5(HashUtils.md5(JsonUtils.toJsonString(tenantInfos)));
            serviceNameInfos.add(serviceNameInfo);
        });
        return ServiceNameInfoResult.builder()
                .serviceNameData(serviceNameInfos).build();
    }

    /**
     * Returns every service name visible to the given obproxy cluster, with a version that is the
     * MD5 of the list's JSON; the same names in a different order give a different version.
     */
    public GetAllServiceNameResult getAllServiceNames(GetAllServiceNameParam param) {
        List<String> serviceNames = configServerCacheHolder.getAllServiceNames(param.getObproxyClusterName());
        GetAllServiceNameResult result = new GetAllServiceNameResult();
        result.setServiceNames(serviceNames);
        result.setVersion(HashUtils.md5(JsonUtils.toJsonString(serviceNames)));
        return result;
    }

    /**
     * Registers a tenant under an existing cluster name, rejecting a tenant name already used in
     * that cluster, and returns the tenant's basic info. Zone list, locality, tenant status and
     * service-name status are fixed values, not taken from the request.
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantBasicInfo registerObTenantInfo(RegisterObTenantInfoParam param) {
        String clusterName = param.getClusterName();
        List<ObClusterInfo> clusterInfos = clusterMapper.selectObClusterByName(clusterName);
        if (CollectionUtils.isEmpty(clusterInfos)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
        List<ObTenantInfo> tenantInfos = tenantMapper.selectByClusterNameAndTenantName(clusterName,
                param.getTenantName());
        if (CollectionUtils.isNotEmpty(tenantInfos)) {
            throw new BadRequestException(ErrorCodes.OB_TENANT_NAME_EXIST, clusterName, param.getTenantName());
        }
        log.info("Register ob tenant info, param:{}", param);
        // This is the internal row id of the first cluster returned for the name; when several
        // cluster ids share the name, the tenant is attached to that one only.
        Long clusterId = clusterInfos.get(0).getId();
        ObTenantEntity entity = new ObTenantEntity();
        entity.setName(param.getTenantName());
        entity.setObTenantId(param.getTenantId());
        entity.setRole(TenantRole.fromValue(param.getRole()));
        entity.setStatus(TenantStatus.NORMAL);
        entity.setObCluster(ObClusterEntity.builder().id(clusterId).build());
        entity.setZoneListStr("zone1");
        entity.setLocality("FULL{1}@zone1");
        entity.setServiceName(param.getServiceName());
        entity.setServiceNameStatus(ServiceNameStatus.VALID);

        tenantMapper.insert(entity);
        log.info("Register ob tenant success: {} ", entity);
        // The cache entry is built from the request values, not re-read from the inserted row.
        ObTenantInfo tenantInfo = ObTenantInfo.builder()
                .obTenantId(param.getTenantId())
                .name(param.getTenantName())
                .clusterName(param.getClusterName())
                .role(param.getRole())
                .serviceName(param.getServiceName()).build();

        configServerCacheHolder.putTenantInfo(clusterName, tenantInfo);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        return TenantBasicInfo.fromObTenantInfo(tenantInfo);
    }

    /**
     * Changes only a tenant's role and service name, then writes both fields back and refreshes
     * the cache. When several clusters share the name, the first cluster and first matching tenant
     * are used.
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantBasicInfo modifyObTenantInfo(ModifyObTenantInfoParam param) {
        List<ObClusterInfo> clusterInfos = clusterMapper.selectObClusterByName(param.getClusterName());
        if (CollectionUtils.isEmpty(clusterInfos)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
        ObClusterInfo clusterInfo = clusterInfos.get(0);
        List<ObTenantInfo> tenantInfos = tenantMapper.selectByClusterNameAndTenantName(param.getClusterName(),
                param.getTenantName());
        if (CollectionUtils.isEmpty(tenantInfos)) {
            throw new BadRequestException(ErrorCodes.COMMON_NOT_FOUND, ObTenantInfo.class, param.getTenantName());
        }
        ObTenantInfo tenantInfo = tenantInfos.get(0);
        // An empty role leaves it unchanged; a different one is normalized through
        // TenantRole.fromValue and stored as the enum name.
        if (StringUtils.isNotEmpty(param.getRole())
                && !(param.getRole().equals(tenantInfo.getRole()))) {
            log.info("Change tenant role form {} to {}", tenantInfo.getRole(), param.getRole());
            tenantInfo.setRole(TenantRole.fromValue(param.getRole()).name());
        }
        // Null leaves the service name unchanged, an empty string clears it to null, and any other
        // differing value replaces it; e.g. stored "s1" with param "" becomes null, and with null
        // stays "s1".
        if (param.getServiceName() != null && !param.getServiceName().equals(tenantInfo.getServiceName())) {
            log.info("Change tenant service name form {} to {}", tenantInfo.getServiceName(), param.getServiceName());
            tenantInfo.setServiceName(StringUtils.isEmpty(param.getServiceName()) ? null : param.getServiceName());
        }

        // The update runs even when neither field changed, writing the current values back.
        int affectRows = tenantMapper.updateRoleAndServiceName(clusterInfo.getId(), tenantInfo.getName(),
                tenantInfo.getRole(), tenantInfo.getServiceName());
        log.info("Modify tenant info success, affect rows:{}", affectRows);

        configServerCacheHolder.putTenantInfo(param.getClusterName(), tenantInfo);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(param.getClusterName()));
        return TenantBasicInfo.fromObTenantInfo(tenantInfo);
    }

    /**
     * Deletes one tenant by cluster name and tenant name and returns the tenant's info as read
     * before the delete. Unlike register and modify, the local cache is not updated directly; only
     * the refresh event is published.
     */
    @Transactional(rollbackFor = Exception.class)
    public TenantBasicInfo deleteObTenantInfo(DeleteObTenantInfoParam param) {
        log.info("Delete tenant info:{}", param);
        List<ObClusterInfo> clusterInfos = clusterMapper.selectObClusterByName(param.getClusterName());
        if (CollectionUtils.isEmpty(clusterInfos)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
        List<ObTenantInfo> tenantInfos = tenantMapper.selectByClusterNameAndTenantName(param.getClusterName(),
                param.getTenantName());
        if (CollectionUtils.isEmpty(tenantInfos)) {
            throw new BadRequestException(ErrorCodes.COMMON_NOT_FOUND, ObTenantInfo.class, param.getTenantName());
        }
        ObClusterInfo clusterInfo = clusterInfos.get(0);
        ObTenantInfo tenantInfo = tenantInfos.get(0);

        int affectRows = tenantMapper.deleteTenant(clusterInfo.getId(), param.getTenantName());
        log.info("Delete tenant info success, affect rows:{}", affectRows);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(param.getClusterName()));
        return TenantBasicInfo.fromObTenantInfo(tenantInfo);
    }

    /**
     * Groups IDC rows by region, e.g. rows (r1, idc1), (r1, idc2), (r2, idc1), (r1, idc1) give
     * {r1: [idc1, idc2], r2: [idc1]}; the sets collapse duplicate IDCs.
     */
    private Map<String, Set<String>> getRegionIdcInfo(String clusterName) {
        Map<String, Set<String>> region2SiteSet = new HashMap<>();
        List<ObClusterIdcRegion> idcRegions = clusterIdcInfoMapper.selectIdcRegionInfoByClusterName(clusterName);
        for (ObClusterIdcRegion idcRegion : idcRegions) {
            String region = idcRegion.getRegion();
            if (!region2SiteSet.containsKey(region)) {
                region2SiteSet.put(region, new HashSet<>());
            }
            region2SiteSet.get(region).add(idcRegion.getIdc());
        }

        return region2SiteSet;
    }

    /**
     * Turns a failed condition into a bad request carrying the invalid-parameter code and the
     * given message.
     */
    private void validateParameter(String message, boolean expression) {
        if (!expression) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_INVALID_PARAMETER, message);
        }
    }

    /**
     * A null id is rejected before querying, so the mapper never sees a null id from this path.
     */
    private void validateClusterIdExists(String clusterName, Long clusterId) {
        validateParameter("clusterId not set", Objects.nonNull(clusterId));
        ObClusterInfo clusterInfo = clusterMapper.selectObClusterByNameAndObClusterId(clusterName, clusterId);
        if (clusterInfo == null) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
    }

    private void validateClusterExists(String clusterName) {
        validateParameter("clusterName not set", StringUtils.isNotEmpty(clusterName));
        List<ObClusterInfo> clusterInfos = clusterMapper.selectObClusterByName(clusterName);
        if (CollectionUtils.isEmpty(clusterInfos)) {
            throw new BadRequestException(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST);
        }
    }

    /**
     * The local table is checked first; the multi-cluster store is asked only when the local
     * lookup finds nothing and multi-cluster mode is enabled.
     */
    private boolean obproxyClusterExists(String obproxyClusterName) {
        boolean exists = obProxyClusterMapper.obproxyClusterExists(obproxyClusterName);
        if (!exists && ocpClusterProperty.isMultiClusterModeEnabled()) {
            exists = mcConfigServerRepo.obproxyClusterExists(obproxyClusterName);
        }
        return exists;
    }

}
