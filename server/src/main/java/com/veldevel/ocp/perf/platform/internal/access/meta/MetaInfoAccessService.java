/*
 * Fetches cluster metadata from the data platform's /meta endpoint and converts the responses into
 * the core metadata entity graph. Each lookup builds a URI with an Action parameter, calls the
 * inherited httpCaller, and passes every cluster through the overloaded map methods. Those methods
 * map the cluster's tenants, zones and each zone's servers, and link them back to the cluster and
 * zone. init must run after injection so that ApiAccess is set up with the configs before any
 * lookup.
 */
package com.veldevel.ocp.perf.platform.internal.access.meta;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.platform.response.OasObCluster;
import com.veldevel.ocp.perf.platform.response.OasObServer;
import com.veldevel.ocp.perf.platform.response.OasObTenant;
import com.veldevel.ocp.perf.platform.response.OasObZone;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Data
public class MetaInfoAccessService extends ApiAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/meta";
    }

    /**
     * Unlike allCluster, a missing cluster is an error: an empty response raises a
     * RuntimeException naming the id, so a returned entity is never null.
     */
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryClusterMeta")
                .queryParam("ObClusterId", clusterId)
                .build().encode().toUri();
        OasObCluster oasObCluster = httpCaller.getForObject(uri, OasObCluster.class).orElse(null);
        if (oasObCluster == null) {
            throw new RuntimeException("Cluster not exist, clusterId = " + clusterId);
        }
        return map(oasObCluster);
    }

    /**
     * A null or empty response yields a new mutable empty list instead of null, and each cluster
     * is mapped with its full tenant, zone and server tree.
     */
    public List<ObClusterEntity> allCluster() {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QueryAllClusterMeta")
                .build().encode().toUri();
        List<OasObCluster> oasObClusterList = httpCaller.getForList(uri, OasObCluster.class).orElse(null);
        if (CollectionUtils.isEmpty(oasObClusterList)) {
            return new ArrayList<>();
        }

        return oasObClusterList.stream().map(this::map).collect(Collectors.toList());
    }

    public List<Tenant> listAllTenants(Long clusterId) {
        return null;
    }

    /**
     * Both id and obTenantId take the remote tenant id, so the entity's id equals the cluster-side
     * tenant id; the mode string goes through TenantMode.fromValue.
     */
    private ObTenantEntity map(OasObTenant oasObTenant) {
        return ObTenantEntity.builder()
                .id(oasObTenant.getObTenantId())
                .name(oasObTenant.getTenantName())
                .locality(oasObTenant.getLocality())
                .obTenantId(oasObTenant.getObTenantId())
                .mode(TenantMode.fromValue(oasObTenant.getTenantMode()))
                .primaryZone(oasObTenant.getPrimaryZone())
                .zoneListStr(oasObTenant.getZoneList())
                .locked(oasObTenant.getIsLocked())
                .build();
    }

    /**
     * Copies only the name, the status and the compaction status, which comes from the remote
     * merge status; the cluster link and server list are set later by the cluster mapping.
     */
    private ObZoneEntity map(OasObZone oasObZone) {
        ObZoneEntity entity = new ObZoneEntity();
        entity.setName(oasObZone.getZoneName());
        entity.setStatus(ObZoneStatus.fromValue(oasObZone.getZoneStatus()));
        entity.setCompactionStatus(ObCompactionStatus.fromValue(oasObZone.getMergeStatus()));
        return entity;
    }

    /**
     * As with tenants, id and obServerId both come from the remote server id; the cluster and zone
     * links are filled in by the caller.
     */
    private ObServerEntity map(OasObServer oasObServer) {
        return ObServerEntity.builder()
                .id(oasObServer.getObServerId())
                .obServerId(oasObServer.getObServerId())
                .ip(oasObServer.getSvrIp())
                .port(oasObServer.getSvrPort())
                .sqlPort(oasObServer.getSqlPort())
                .version(oasObServer.getBuildVersion())
                .withRootserver(oasObServer.getWithRootServer())
                .status(ObServerStatus.fromValue(oasObServer.getServerStatus()))
                .build();
    }

    /**
     * The VPC entity is built here with id 1 and the response's VPC name, and every mapped cluster
     * gets status RUNNING whatever the response says.
     */
    private ObClusterEntity map(OasObCluster oasObCluster) {
        VpcEntity vpc = new VpcEntity();
        vpc.setId(1L);
        vpc.setName(oasObCluster.getVpcName());
        ObClusterEntity clusterEntity = ObClusterEntity.builder()
                .id(oasObCluster.getObClusterId())
                .obClusterId(oasObCluster.getObClusterId())
                .name(oasObCluster.getClusterName())
                .obVersion(oasObCluster.getObVersion())
                .vpc(vpc)
                .status(ObClusterStatus.RUNNING)
                .build();

        // Tenants are mapped first, and each points back to the same clusterEntity instance, so
        // the cluster and its tenants reference each other.
        List<ObTenantEntity> tenantEntities = new ArrayList<>();
        oasObCluster.getObTenantList().forEach(tenant -> {
            ObTenantEntity entity = map(tenant);
            entity.setObCluster(clusterEntity);
            tenantEntities.add(entity);
        });
        clusterEntity.setTenants(tenantEntities);

        List<ObZoneEntity> zoneEntities = new ArrayList<>();
        List<ObServerEntity> totalServerEntities = new ArrayList<>();
        // Servers are mapped per zone; each server gets both its cluster and its zone and is added
        // to the zone's list and to the cluster-wide list. For two zones with three and two
        // servers, the zones hold three and two entries and totalServerEntities holds five, in
        // zone order.
        oasObCluster.getObZoneList().forEach(zone -> {
            ObZoneEntity zoneEntity = map(zone);
            zoneEntity.setCluster(clusterEntity);
            List<ObServerEntity> serverEntities = new ArrayList<>();
            zone.getObServerList().forEach(server -> {
                ObServerEntity serverEntity = map(server);
                serverEntity.setCluster(clusterEntity);
                serverEntity.setZone(zoneEntity);
                serverEntities.add(serverEntity);
            });
            zoneEntity.setServers(serverEntities);
            zoneEntities.add(zoneEntity);
            totalServerEntities.addAll(serverEntities);
        });
        // Zones and the flattened server list are attached only after the loop, once every zone's
        // servers are filled in.
        clusterEntity.setZones(zoneEntities);
        clusterEntity.setServers(totalServerEntities);

        return clusterEntity;
    }
}
