/*
 * Builds binlog cluster views from metadb entities. Cluster and server entities are mapped to
 * models, and each server is enriched with details of its host. Clusters then get their instance
 * list (for the single-cluster view, also live convert delay and rps from the operator) and
 * resource stats. The list methods load every cluster, keep those readable under "BINLOG:READ",
 * filter them, and return all matches as one page. Deletion removes tenant bindings, the cluster
 * row and its organization resource in one transaction. buildMetadbInfo accepts only a MySQL-mode
 * tenant and composes the connect user name.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogClusterResourceStats;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.binlog.model.BinlogServerResourceStats;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class BinlogClusterServiceImpl implements BinlogClusterService {
    @Autowired
    private BinlogInstanceServiceImpl binlogInstanceService;
    @Autowired
    private BinlogDaoManager binlogDaoManager;
    @Autowired
    private BinlogResourceStatService binlogResourceStatService;
    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private HostService hostService;
    @Autowired
    private OrganizationResourceManager organizationResourceManager;
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Each optional filter applies only when its list is non-empty, and a null list counts as
     * empty. Stats are fetched only for clusters that pass both filters. For example, a statusList
     * of ["RUNNING"] with an id list of [3, 5] keeps clusters 3 and 5, and only if they are
     * running.
     */
    @Override
    public Page<BinlogCluster> listBinlogClustersView(QueryBinlogClusterParam queryParam, Pageable pageable) {
        List<BinlogCluster> binlogClusters = listBinlogClusters();
        List<BinlogCluster> accessibleBinlogClusters = resourceFilterHelper.getAccessibleResources(
            "BINLOG:READ", binlogClusters, BinlogCluster::getId);
        Stream<BinlogCluster> stream = accessibleBinlogClusters.stream();
        List<String> statusList = queryParam.getStatusList();
        if (CollectionUtils.isNotEmpty(statusList)) {
            // Status is compared by its string form, so entries must match it exactly, case
            // included.
            stream = stream.filter(cluster -> statusList.contains(cluster.getStatus().toString()));
        }
        if (CollectionUtils.isNotEmpty(queryParam.getBinlogClusterIdList())) {
            stream = stream.filter(cluster -> queryParam.getBinlogClusterIdList().contains(cluster.getId()));
        }
        List<BinlogCluster> resultList = stream.collect(Collectors.toList());
        // Attaches cluster-level stats with one stat-service call per remaining cluster.
        attachResourceStats(resultList);
        return new PageImpl<>(resultList);
    }

    /**
     * Applies the same access filter as the view method but no status or id filter, and attaches
     * no resource stats. Instances come from listBinlogClusters without convert metrics.
     */
    @Override
    public Page<BinlogCluster> listBinlogClusters(QueryBinlogClusterParam queryParam, Pageable pageable) {
        List<BinlogCluster> binlogClusters = listBinlogClusters();
        List<BinlogCluster> accessibleBinlogClusters = resourceFilterHelper.getAccessibleResources(
            "BINLOG:READ", binlogClusters, BinlogCluster::getId);
        return new PageImpl<>(accessibleBinlogClusters);
    }

    /**
     * peek runs attachInstances on every element because collect consumes the whole stream. The
     * one-argument overload never contacts the operator, so listing costs only metadb and host
     * lookups.
     */
    @Override
    public List<BinlogCluster> listBinlogClusters() {
        List<BinlogClusterEntity> entities = binlogDaoManager.listAllClusters();
        return entities.stream()
            .map(this::mapToModel)
            .peek(this::attachInstances)
            .collect(Collectors.toList());
    }

    /**
     * Unlike the list methods, this attaches instances with live convert metrics and per-server
     * stats matched by IP, not cluster-level stats.
     */
    @Override
    public BinlogCluster getBinlogCluster(Long clusterId) {
        BinlogClusterEntity entity = binlogDaoManager.nullSafeGetCluster(clusterId);
        BinlogCluster binlogCluster = mapToModel(entity);
        attachInstances(binlogCluster, true);
        attachResourceStats(binlogCluster);
        return binlogCluster;
    }

    /**
     * Only maps the entity, so no instances or resource stats are attached to the returned
     * cluster.
     */
    @Override
    public Optional<BinlogCluster> getBinlogClusterByHostId(Long hostId) {
        Optional<BinlogClusterEntity> entity = binlogDaoManager.getClusterByHostId(hostId);
        return entity.map(this::mapToModel);
    }

    @Override
    public Optional<BinlogCluster> findBinlogClusterByName(String clusterName) {
        return binlogDaoManager.findBinlogServiceByName(clusterName).map(this::mapToModel);
    }

    public BinlogServer getBinlogServer(Long binlogServerId) {
        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        return mapToModel(binlogServerEntity);
    }

    public List<Long> findAllHostIdByByClusterIds(List<Long> clusterIds) {
        return binlogDaoManager.findAllHostIdByClusterIds(clusterIds);
    }

    public List<Long> findAllClusterIds() {
        return binlogDaoManager.findAllClusterIds();
    }

    /**
     * binlogFilePath is derived from the install path, so "/opt/binlog" gives "/opt/binlog/run".
     * installAttributes must be present, since it is dereferenced twice. Each server goes through
     * the server overload, which looks up its host.
     */
    private BinlogCluster mapToModel(BinlogClusterEntity entity) {
        BinlogInstallAttributes installAttributes = entity.getInstallAttributes();
        return BinlogCluster.builder()
            .id(entity.getId())
            .name(entity.getName())
            .version(entity.getVersion())
            .status(entity.getStatus())
            .metadbInfo(entity.getMetadbInfo())
            .servers(entity.getServers().stream().map(this::mapToModel).collect(Collectors.toList()))
            .createTime(entity.getCreateTime())
            .updateTime(entity.getUpdateTime())
            .installPath(installAttributes.getInstallPath())
            .binlogFilePath(installAttributes.getInstallPath() + "/run")
            .address(entity.getAddress())
            .port(entity.getPort())
            .build();
    }

    /**
     * The cluster id and name are read through the server's reference to its cluster entity. Host
     * name, kind, type, IDC and region come from one hostService lookup per server.
     */
    private BinlogServer mapToModel(BinlogServerEntity entity) {
        Long hostId = entity.getHostId();
        Host host = hostService.findHost(hostId);
        return BinlogServer.builder()
                .id(entity.getId())
                .ip(entity.getIp())
                .port(entity.getPort())
                .binlogClusterId(entity.getCluster().getId())
                .binlogClusterName(entity.getCluster().getName())
                .hostId(hostId)
                .hostName(host.getName())
                .hostKind(host.getKind())
                .hostTypeName(host.getTypeName())
                .idcName(host.getIdcName())
                .regionName(host.getRegionName())
                .status(entity.getStatus())
                .build();
    }

    private void attachInstances(BinlogCluster binlogCluster) {
        attachInstances(binlogCluster, false);
    }

    /**
     * Local instances are always loaded and always set on the cluster. With withConvertMsg, the
     * cluster's operator lists all of its instances. Each local node whose instanceName matches
     * one of them gets its convertDelay and convertRps copied over, and nodes with no match keep
     * their values.
     */
    private void attachInstances(BinlogCluster binlogCluster, boolean withConvertMsg) {
        List<BinlogInstance> binlogServices = binlogInstanceService.listBinlogInstances(binlogCluster.getId());
        if (!withConvertMsg) {
            binlogCluster.setInstances(binlogServices);
            return;
        }
        try {
            BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogCluster.getId());
            List<com.veldevel.ocp.binlogsdk.model.BinlogInstance> allInstancesInOBM = operator.listAllInstances();
            // If the operator returns two instances with the same name, the first one is kept
            // instead of toMap throwing.
            Map<String, com.veldevel.ocp.binlogsdk.model.BinlogInstance> instanceInOBMMap = allInstancesInOBM.stream().collect(
                Collectors.toMap(instance -> instance.getName(), instance -> instance, (a, b) -> a));
            binlogServices.stream()
                .flatMap(service -> service.getNodes().stream())
                .forEach(instanceNode -> {
                    String instanceName = instanceNode.getInstanceName();
                    if (instanceInOBMMap.containsKey(instanceName)) {
                        com.veldevel.ocp.binlogsdk.model.BinlogInstance instanceInOBM = instanceInOBMMap.get(instanceName);
                        instanceNode.setConvertDelay(instanceInOBM.getConvertDelay());
                        instanceNode.setConvertRps(instanceInOBM.getConvertRps());
                    }
                });
        } catch (Exception e) {
            // Any failure is logged and swallowed, so nodes updated before the failure keep their
            // new values and the rest keep their old ones.
            log.warn("Can not query message from OBM, exception is ", e);
        }
        // Runs after the try block, so instances are still set when the operator query fails.
        binlogCluster.setInstances(binlogServices);
    }

    private void attachResourceStats(List<BinlogCluster> binlogClusters) {
        for (BinlogCluster binlogCluster : binlogClusters) {
            BinlogClusterResourceStats clusterResourceStats = binlogResourceStatService.getClusterResourceStats(binlogCluster.getId());
            binlogCluster.setResourceStats(clusterResourceStats);
        }
    }

    /**
     * Stats are matched to servers by IP. toMap has no merge function here, so two stats entries
     * with the same IP make it throw IllegalStateException. A server without a match keeps
     * whatever resource stats it already had.
     */
    private void attachResourceStats(BinlogCluster binlogCluster) {
        Long binlogClusterId = binlogCluster.getId();
        List<BinlogServerResourceStats> serverResourceStatsList = binlogResourceStatService.listServerResourceStats(binlogClusterId);
        Map<String, BinlogServerResourceStats> serverResourceStatsMap =
            serverResourceStatsList.stream().collect(Collectors.toMap(BinlogServerResourceStats::getIp, Function.identity()));
        for (BinlogServer server : binlogCluster.getServers()) {
            BinlogServerResourceStats stats = serverResourceStatsMap.get(server.getIp());
            if (stats != null) {
                server.setResourceStats(stats);
            }
        }
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too, not only runtime ones.
     * Tenant binding rows are deleted before the cluster, and the organization resource entry is
     * removed last.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteBinlogClusterInfo(Long binlogClusterId) {
        binlogDaoManager.deleteTenantBinlogServiceByBinlogClusterId(binlogClusterId);
        binlogDaoManager.deleteCluster(binlogClusterId);
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.BINLOG, binlogClusterId);
    }

    /**
     * nullSafeGetTenant loads the tenant, and the require call rejects any tenant not in MYSQL
     * mode with BINLOG_METADB_TENANT_MODE_MYSQL_ONLY. Username, database, address and port are
     * copied from the request. Tenant and OB cluster details come from the stored entities.
     */
    @Override
    public BinlogClusterMetadbInfo buildMetadbInfo(CreateBinlogClusterRequest.BinlogClusterMetadbConfig metaDbConnectConfig) {
        Long tenantId = metaDbConnectConfig.getTenantId();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObClusterEntity clusterEntity = tenantEntity.getObCluster();

        String tenantName = tenantEntity.getName();
        TenantMode tenantMode = tenantEntity.getMode();
        ExceptionUtils.require(tenantMode == TenantMode.MYSQL, ErrorCodes.BINLOG_METADB_TENANT_MODE_MYSQL_ONLY);

        String fullUserName = buildFullUserName(metaDbConnectConfig, tenantName, clusterEntity.getName());

        return BinlogClusterMetadbInfo.builder()
            .tenantId(tenantId)
            .username(metaDbConnectConfig.getUsername())
            .database(metaDbConnectConfig.getDatabase())
            .tenantName(tenantName)
            .clusterId(clusterEntity.getId())
            .clusterName(clusterEntity.getName())
            .obClusterId(clusterEntity.getObClusterId())
            .clusterType(clusterEntity.getType())
            .obVersion(clusterEntity.getObVersion())
            .address(metaDbConnectConfig.getAddress())
            .port(metaDbConnectConfig.getPort())
            .fullUserName(fullUserName)
            .build();
    }

    /**
     * With username "binlog", tenant "t1" and cluster "c1", the result is "binlog@t1#c1" when
     * routedByCluster is true and "binlog@t1" otherwise. A null flag counts as false.
     */
    private static String buildFullUserName(CreateBinlogClusterRequest.BinlogClusterMetadbConfig metaDbConnectConfig,
                                            String tenantName, String obClusterName) {
        if (Boolean.TRUE.equals(metaDbConnectConfig.getRoutedByCluster())) {
            return String.format("%s@%s#%s", metaDbConnectConfig.getUsername(), tenantName, obClusterName);
        }
        return String.format("%s@%s", metaDbConnectConfig.getUsername(), tenantName);
    }
}
