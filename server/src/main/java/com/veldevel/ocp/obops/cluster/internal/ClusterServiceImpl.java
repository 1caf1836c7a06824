/*
 * Builds cluster views for callers from metadb rows. Single lookups and paged listings both pass
 * each cluster entity through toClusterInfo. That method adds sorted zones, tenant and server
 * counts, a config URL built from the configured address, and the proxy clusters linked to the
 * cluster. The paged listing runs a count query and an id query over the same filter, then loads
 * each id separately and attaches resource statistics when they can be read.
 */
package com.veldevel.ocp.obops.cluster.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.Zone;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.resource.ClusterResourceStatService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterServiceImpl implements ClusterService {

    /**
     * Filled in by configUrl with the configured address, the URL-encoded cluster name and the OB
     * cluster id.
     */
    private static final String CONFIG_URL_FORMAT =
            "%s/services?Action=ObRootServiceInfo&version=2&ObCluster=%s&ObClusterId=%s";

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ClusterResourceStatService clusterResourceStatService;

    @Autowired
    private PropertyManager propertyManager;

    @Override
    public ClusterInfo getClusterInfo(Long clusterId) {
        // An unknown or null id throws from nullSafeGetCluster before any view is built.
        return toClusterInfo(clusterDaoManager.nullSafeGetCluster(clusterId));
    }

    @Override
    public Page<ClusterInfo> listClustersViewForReportCenter(ListClusterParam param, Pageable pageable) {
        // "1 = 1" lets each optional filter be appended with a leading AND, whichever filters are
        // present.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        // A non-null id list is a filter even when empty, while a null list means no id filter at
        // all. A blank name is ignored.
        boolean byIds = param != null && param.getClusterIdList() != null;
        boolean byName = param != null && StringUtils.isNotBlank(param.getName());
        // An empty id list can match nothing, so an empty page with total 0 is returned without
        // any query.
        if (byIds && param.getClusterIdList().isEmpty()) {
            return new PageImpl<>(new ArrayList<>(), pageable, 0);
        }
        if (byIds) {
            where.append(" AND c.id IN :ids");
        }
        if (byName) {
            where.append(" AND c.name LIKE :name");
        }
        // The count and the id query share the same WHERE clause, so the page total matches the
        // rows being paged.
        TypedQuery<Long> count = entityManager.createQuery("SELECT COUNT(c) FROM ObClusterEntity c" + where,
                Long.class);
        TypedQuery<Long> ids = entityManager.createQuery("SELECT c.id FROM ObClusterEntity c" + where
                + " ORDER BY c.id", Long.class);
        // Each bound filter has to be set on both queries, because a parameter named in the clause
        // but left unset makes the query fail.
        if (byIds) {
            count.setParameter("ids", param.getClusterIdList());
            ids.setParameter("ids", param.getClusterIdList());
        }
        if (byName) {
            // The name is wrapped in % for a substring match, so "prod" becomes "%prod%" and
            // matches "ob-prod-1". Any % or _ inside the name also acts as a wildcard.
            count.setParameter("name", "%" + param.getName() + "%");
            ids.setParameter("name", "%" + param.getName() + "%");
        }
        // An unpaged request returns every matching id. Otherwise page 2 with size 10 gives offset
        // 20 and at most 10 ids, which are rows 21 to 30 in id order.
        if (pageable.isPaged()) {
            ids.setFirstResult((int) pageable.getOffset());
            ids.setMaxResults(pageable.getPageSize());
        }
        List<ClusterInfo> content = new ArrayList<>();
        for (Long id : ids.getResultList()) {
            // Each cluster is reloaded by id. A cluster deleted between the id query and this load
            // makes nullSafeGetCluster throw for the whole page.
            ClusterInfo info = toClusterInfo(clusterDaoManager.nullSafeGetCluster(id));
            // A failure while reading resource stats is only logged. The cluster stays on the page
            // without stats, so one unreachable cluster does not fail the listing.
            try {
                info.setResourceStats(clusterResourceStatService.clusterStats(
                        clusterResourceStatService.serverStatsByCluster(id)));
            } catch (Exception e) {
                log.warn("Can't read resource stats of cluster {}: {}", info.getName(), e.getMessage());
            }
            content.add(info);
        }
        // The total comes from the count query, not from the size of the content list.
        return new PageImpl<>(content, pageable, count.getSingleResult());
    }

    private ClusterInfo toClusterInfo(ObClusterEntity entity) {
        // A null zone collection gives no zones. Otherwise zones are sorted by name with null
        // names last, and a zone whose server collection is null reports 0 servers.
        List<Zone> zones = entity.getZones() == null ? new ArrayList<>() : entity.getZones().stream()
                .sorted(Comparator.comparing(ObZoneEntity::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(z -> Zone.builder()
                        .id(z.getId())
                        .name(z.getName())
                        .idcName(z.getIdcName())
                        .regionName(z.getRegionName())
                        .status(z.getStatus())
                        .serverCount(z.getServers() == null ? 0 : z.getServers().size())
                        .build())
                .collect(Collectors.toList());
        // Tags and attributes always start empty here, and the proxy clusters come from a separate
        // query per cluster.
        return ClusterInfo.builder()
                .id(entity.getId())
                .name(entity.getName())
                .obClusterId(entity.getObClusterId())
                .type(entity.getType())
                .status(entity.getStatus())
                .obVersion(entity.getObVersion())
                .architecture(entity.getArchitecture())
                .creator(entity.getCreator())
                .description(entity.getDescription())
                .createTime(entity.getCreateTime())
                .tags(new ArrayList<>())
                .configUrl(configUrl(entity))
                .zones(zones)
                .tenantCount(entity.getTenants() == null ? 0 : entity.getTenants().size())
                .serverCount(entity.getServers() == null ? 0 : entity.getServers().size())
                .obproxyClusters(obproxyClusters(entity.getId()))
                .attributes(new ClusterAttributes())
                .build();
    }

    private String configUrl(ObClusterEntity entity) {
        // The name is form-encoded, so "ob 1" becomes "ob+1". A null OB cluster id leaves that
        // query value empty, while id 5 ends the URL with "ObClusterId=5".
        return String.format(CONFIG_URL_FORMAT, propertyManager.getConfigAddress(),
                URLEncoder.encode(entity.getName(), StandardCharsets.UTF_8),
                entity.getObClusterId() == null ? "" : entity.getObClusterId());
    }

    private List<ObproxyCluster> obproxyClusters(Long clusterId) {
        // Selects the proxy clusters whose id appears in a link row for this cluster, in ascending
        // id order. The IN subquery means duplicate link rows do not duplicate a proxy.
        List<ObproxyClusterEntity> entities = entityManager.createQuery("SELECT p FROM ObproxyClusterEntity p "
                + "WHERE p.id IN (SELECT l.obproxyClusterId FROM ObLinkEntity l WHERE l.clusterId = :clusterId) "
                + "ORDER BY p.id", ObproxyClusterEntity.class).setParameter("clusterId", clusterId).getResultList();
        // Copies the listed fields onto a new model object, with the entity's status placed in
        // clusterStatus.
        return entities.stream().map(p -> {
            ObproxyCluster cluster = new ObproxyCluster();
            cluster.setId(p.getId());
            cluster.setName(p.getName());
            cluster.setWorkMode(p.getWorkMode());
            cluster.setAddress(p.getAddress());
            cluster.setPort(p.getPort());
            cluster.setClusterStatus(p.getStatus());
            return cluster;
        }).collect(Collectors.toList());
    }
}
