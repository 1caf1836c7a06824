/*
 * Serves obproxy clusters, servers and OB links from the metadb through ObproxyDaoManager, mapping
 * entities to ObproxyCluster models. Listing builds a JPA Specification from optional filters and
 * pages it, and every cluster-list variant funnels into listObproxyClusters(param, pageable).
 * Status updates load the server entity, change it and save it within a transaction; the
 * conditional variant first compares the current status pair, then delegates. toModel derives each
 * cluster's lowest version and per-version counts from its servers rather than from stored
 * columns.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.model.obproxy.VersionStatInfo;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

/**
 * Obproxy clusters as the metadb records them. Operations that act on the proxy hosts themselves
 * (metrics collection, status analysis, moving servers) belong to the obproxy operation flows and
 * are not served here.
 */
@Slf4j
@Service
public class ObproxyServiceImpl implements ObproxyService {

    /**
     * All metadb reads and writes in this class go through this manager; no method here issues SQL
     * itself.
     */
    @Autowired
    private ObproxyDaoManager obproxyDaoManager;
    /**
     * Used only by the WithAuth listing, to drop clusters the caller may not read.
     */
    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Override
    public Page<ObproxyCluster> listObproxyClusters(ListObproxyClusterParam param, Pageable pageable) {
        // A null param becomes an empty filter, whose unset fields add no predicates, so the
        // result is every cluster ordered by id. Page.map then converts each entity through
        // toModel.
        ListObproxyClusterParam filter = param == null ? new ListObproxyClusterParam() : param;
        return obproxyDaoManager.findClusters(toSpecification(filter), pageable).map(this::toModel);
    }

    @Override
    public Page<ObproxyCluster> listObproxyClusters() {
        // Unpaged, so the one returned page holds every cluster.
        return listObproxyClusters(new ListObproxyClusterParam(), Pageable.unpaged());
    }

    @Override
    public List<ObproxyCluster> listObproxyClusters(String clusterName) {
        // Only obClusterName is set, so the specification's subquery keeps clusters that have a
        // link with exactly that cluster name. A null or empty name adds no predicate and returns
        // all clusters.
        ListObproxyClusterParam param = ListObproxyClusterParam.builder().obClusterName(clusterName).build();
        return listObproxyClusters(param, Pageable.unpaged()).getContent();
    }

    @Override
    public List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName) {
        return listObproxyClusters(obClusterName);
    }

    @Override
    public List<ObproxyCluster> listObproxyClustersWithoutObConnectionsWithAuth(String obClusterName,
            Long organizationId) {
        // Narrows the name-filtered list to clusters granted "OBPROXY:READ", matching each cluster
        // by its id.
        return resourceFilterHelper.getAccessibleResources("OBPROXY:READ", listObproxyClusters(obClusterName),
                ObproxyCluster::getId);
    }

    @Override
    public List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName, Long organizationId) {
        return listObproxyClusters(obClusterName);
    }

    @Override
    public List<ObproxyClusterEntity> listAllObproxyCluster() {
        // Returns raw entities, unlike the listing methods above, which map to models.
        return obproxyDaoManager.findAllClusters();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus expectedStatus,
            ObproxyServerStatus status, OperateStatus expectedOperateStatus, OperateStatus operateStatus) {
        ObproxyServerEntity server = nullSafeGetServer(serverId);
        // Compare-and-set guard: both the status and the operate status must equal the expected
        // pair, or the method logs and leaves the server untouched. The operate status is stored
        // as the enum's name string, so the expected enum goes through nameOf before comparing. A
        // null expected operate status matches only a null stored one. Example: status matches but
        // the stored operate status differs, so it returns with no write.
        if (!Objects.equals(server.getStatus(), expectedStatus)
                || !Objects.equals(server.getOperateStatus(), nameOf(expectedOperateStatus))) {
            log.info("Obproxy server {} is in status {}/{}, expected {}/{}, not updated", serverId,
                    server.getStatus(), server.getOperateStatus(), expectedStatus, expectedOperateStatus);
            return;
        }
        // Reloads the server within the same transaction and writes the new pair.
        updateObproxyServerStatusAndOperateStatus(serverId, status, operateStatus);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
            OperateStatus operateStatus) {
        ObproxyServerEntity server = nullSafeGetServer(serverId);
        server.setStatus(status);
        // Stored as the enum's name; a null operateStatus sets the field to null.
        server.setOperateStatus(nameOf(operateStatus));
        obproxyDaoManager.saveServer(server);
    }

    @Override
    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return obproxyDaoManager.nullSafeGetServer(serverId);
    }

    @Override
    public ObproxyServerEntity nullSafeGetServerForUpdate(Long serverId) {
        return obproxyDaoManager.nullSafeGetServer(serverId);
    }

    @Override
    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        return obproxyDaoManager.nullSafeGetCluster(clusterId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ObproxyCluster updateObproxyCluster(Long clusterId, UpdateObproxyClusterParam param) {
        ObproxyClusterEntity cluster = nullSafeGetCluster(clusterId);
        // Partial update: only a non-null address or port overwrites the stored value, so a param
        // with both null saves the cluster unchanged.
        if (param.getAddress() != null) {
            cluster.setAddress(param.getAddress());
        }
        if (param.getPort() != null) {
            cluster.setPort(param.getPort());
        }
        // Maps the entity returned by saveCluster, so the model reflects what the dao saved.
        return toModel(obproxyDaoManager.saveCluster(cluster));
    }

    @Override
    public ObproxyCluster getObproxyCluster(Long clusterId) {
        return toModel(nullSafeGetCluster(clusterId));
    }

    @Override
    public ObproxyCluster getObproxyClusterWithoutObConnections(Long clusterId) {
        return getObproxyCluster(clusterId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteObLinks(DeleteObLinkParam deleteObLinkParam) {
        // A null id list is treated as empty, which makes the call a no-op instead of a
        // NullPointerException.
        List<Long> obproxyClusterIds = Optional.ofNullable(deleteObLinkParam.getObproxyClusterIds())
                .orElse(new ArrayList<>());
        // Each id runs deleteObLink with the same OB cluster name. All of them run in this
        // method's transaction, and rollbackFor = Exception rolls back earlier deletions if a
        // later one throws.
        obproxyClusterIds.forEach(id -> deleteObLink(deleteObLinkParam.getObClusterName(), id));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteObLinks(Long obClusterId, String obClusterName, List<Long> obproxyClusterIds) {
        // Loads every link of the OB cluster name, then narrows them; a null obClusterId or a null
        // id list skips that filter. Example: links to proxy clusters 1 and 2 with ids [2] delete
        // only the link to 2. An empty list, unlike null, deletes nothing.
        List<ObLinkEntity> links = obproxyDaoManager.findObLinksByObClusterName(obClusterName).stream()
                .filter(link -> obClusterId == null || obClusterId.equals(link.getObClusterId()))
                .filter(link -> obproxyClusterIds == null || obproxyClusterIds.contains(link.getObproxyClusterId()))
                .collect(Collectors.toList());
        obproxyDaoManager.deleteObLinks(links);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteObLinks(Long obClusterId, String obClusterName) {
        // The null list means every link of the name is removed, narrowed only by obClusterId when
        // it is given.
        deleteObLinks(obClusterId, obClusterName, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteObLink(String obClusterName, Long obproxyClusterId) {
        // Looks up by proxy cluster and keeps links whose cluster name equals obClusterName.
        // StringUtils.equals treats two nulls as equal, so a null name matches only links whose
        // name is null.
        List<ObLinkEntity> links = obproxyDaoManager.findObLinks(obproxyClusterId).stream()
                .filter(link -> StringUtils.equals(obClusterName, link.getClusterName()))
                .collect(Collectors.toList());
        obproxyDaoManager.deleteObLinks(links);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteObproxyCluster(Long clusterId) {
        obproxyDaoManager.deleteCluster(nullSafeGetCluster(clusterId));
    }

    @Override
    public Set<String> getConnectableObclusterNames(String clusterName) {
        // Scans every cluster, keeps those named clusterName, and gathers the OB cluster names of
        // their links with one findObLinks call per match. The LinkedHashSet drops duplicates
        // while keeping first-seen order, so two matching proxy clusters linked to the same OB
        // cluster yield that name once.
        return obproxyDaoManager.findAllClusters().stream()
                .filter(c -> StringUtils.equals(clusterName, c.getName()))
                .flatMap(c -> obproxyDaoManager.findObLinks(c.getId()).stream())
                .map(ObLinkEntity::getClusterName)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public void checkObproxyServers(List<ObproxyServerEntity> obproxyServers) {
        throw ExceptionUtils.newException(NotImplementedException.class, obproxyServers);
    }

    @Override
    public void collectObproxyMetrics(List<ObproxyServerEntity> obproxyServers) {
        throw ExceptionUtils.newException(NotImplementedException.class, obproxyServers);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateObproxyStatus(Long clusterId, ObproxyServerStatus obproxyServerStatus) {
        ObproxyClusterEntity cluster = nullSafeGetCluster(clusterId);
        // Applies the same status to each server of the cluster and saves each one separately. A
        // cluster with no servers changes nothing, and a failure partway rolls back the earlier
        // saves.
        for (ObproxyServerEntity server : cluster.getServers()) {
            server.setStatus(obproxyServerStatus);
            obproxyDaoManager.saveServer(server);
        }
    }

    @Override
    public ObproxyClusterEntity removeServerFromCluster(List<Long> serverIds, boolean stopServer) {
        throw ExceptionUtils.newException(NotImplementedException.class, serverIds, stopServer);
    }

    @Override
    public List<ObproxyCluster> listOverviewObproxy() {
        // Content of the unfiltered, unpaged listing, so every cluster as a model.
        return listObproxyClusters().getContent();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ObproxyClusterEntity saveObproxyCluster(ObproxyClusterEntity obproxyClusterEntity) {
        // Saves the given entity as it is and returns whatever saveCluster returns.
        return obproxyDaoManager.saveCluster(obproxyClusterEntity);
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long clusterId, ObProxyStatusAnalyzeParam param) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public String getObproxyConfigUrl(ObproxyClusterEntity clusterEntity, Optional<OcpAzone> azone) {
        // The URL comes straight from the entity; the azone argument is not read.
        return clusterEntity.getConfigUrl();
    }

    /**
     * Converts the enum to the string form the server entity stores; null stays null so the
     * comparison and the setter above handle an absent operate status.
     */
    private static String nameOf(OperateStatus operateStatus) {
        return operateStatus == null ? null : operateStatus.name();
    }

    private Specification<ObproxyClusterEntity> toSpecification(ListObproxyClusterParam param) {
        // The lambda runs when the dao builds the query. Each non-empty filter adds one predicate,
        // and the predicates are joined with AND. With none, cb.and of an empty array is an empty
        // conjunction that matches every row.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotEmpty(param.getName())) {
                // Case-insensitive substring match: the column and the filter are both lowercased
                // and the filter is wrapped in %, so "Prox" matches "my-proxy".
                predicates.add(cb.like(cb.lower(root.get("name")), "%" + param.getName().toLowerCase() + "%"));
            }
            // A null or empty status list is skipped, so no IN predicate is added and status does
            // not narrow the result.
            if (CollectionUtils.isNotEmpty(param.getStatus())) {
                predicates.add(root.get("status").in(param.getStatus()));
            }
            if (StringUtils.isNotEmpty(param.getObClusterName())) {
                // Subquery of proxy cluster ids that have a link to the named OB cluster. Because
                // the outer query uses id IN (subquery), a cluster is returned once even when it
                // has several such links.
                Subquery<Long> linked = query.subquery(Long.class);
                Root<ObLinkEntity> link = linked.from(ObLinkEntity.class);
                linked.select(link.get("obproxyClusterId"))
                        .where(cb.equal(link.get("clusterName"), param.getObClusterName()));
                predicates.add(root.get("id").in(linked));
            }
            // Orders by ascending id so results and page boundaries come out in a fixed order.
            query.orderBy(cb.asc(root.get("id")));
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private ObproxyCluster toModel(ObproxyClusterEntity entity) {
        // Servers are sorted by id so the model's order is stable. clusterId is taken from the
        // owning entity rather than from the server row.
        List<ObproxyServer> servers = entity.getServers().stream()
                .sorted(Comparator.comparing(ObproxyServerEntity::getId))
                .map(s -> ObproxyServer.builder()
                        .id(s.getId())
                        .clusterId(entity.getId())
                        .hostId(s.getHostId())
                        .ip(s.getIp())
                        .sqlPort(s.getSqlPort())
                        .exporterPort(s.getExporterPort())
                        .version(s.getVersion())
                        .status(s.getStatus())
                        .operateStatus(s.getOperateStatus())
                        .startTime(s.getStartTime())
                        .lastActiveTime(s.getLastActiveTime())
                        .createTime(s.getCreateTime())
                        .build())
                .collect(Collectors.toList());
        // Links are sorted by id in the same way, and carry the owning entity's id as
        // obproxyClusterId.
        List<ObLink> obLinks = entity.getObLinks().stream()
                .sorted(Comparator.comparing(ObLinkEntity::getId))
                .map(l -> ObLink.builder()
                        .id(l.getId())
                        .obproxyClusterId(entity.getId())
                        .clusterId(l.getClusterId())
                        .clusterName(l.getClusterName())
                        .obClusterId(l.getObClusterId())
                        .build())
                .collect(Collectors.toList());
        // minVersion and versions are computed from the mapped servers, not read from the entity;
        // the entity's status becomes clusterStatus.
        return ObproxyCluster.builder()
                .id(entity.getId())
                .name(entity.getName())
                .workMode(entity.getWorkMode())
                .configUrl(entity.getConfigUrl())
                .address(entity.getAddress())
                .port(entity.getPort())
                .clusterStatus(entity.getStatus())
                .minVersion(minVersion(servers))
                .versions(versionStats(servers))
                .obproxies(servers)
                .obLinks(obLinks)
                .description(entity.getDescription())
                .creator(entity.getCreator())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .build();
    }

    /**
     * Picks the lowest version by comparing Version objects built from each string rather than the
     * raw strings. Null or empty versions are ignored; if none remain, the result is null.
     */
    private static String minVersion(Collection<ObproxyServer> servers) {
        return servers.stream()
                .map(ObproxyServer::getVersion)
                .filter(StringUtils::isNotEmpty)
                .min(Comparator.comparing(Version::new))
                .orElse(null);
    }

    private static List<VersionStatInfo> versionStats(Collection<ObproxyServer> servers) {
        // TreeMap keeps the version strings in their natural string order, so the stats come out
        // lexically, e.g. "4.10.0" before "4.2.1".
        Map<String, Integer> counts = new TreeMap<>();
        // merge starts each version at 1 and adds 1 per repeat, so servers at "4.2.1", "4.2.1" and
        // "4.3.0" give counts of 2 and 1.
        servers.stream().map(ObproxyServer::getVersion).filter(StringUtils::isNotEmpty)
                .forEach(v -> counts.merge(v, 1, Integer::sum));
        return counts.entrySet().stream()
                .map(e -> new VersionStatInfo(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }
}
