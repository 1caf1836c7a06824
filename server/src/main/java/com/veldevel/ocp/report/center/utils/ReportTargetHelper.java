/*
 * Converts report target selections, made of include and exclude instances, into flat lists of
 * entity ids for a report type, and turns id lists back into targets. parseIdList picks a resolver
 * by type. Non-tenant types share parseUniqueIdList, which takes an id extractor and a supplier of
 * every id; the supplier is queried only when exclusions apply. Tenants have their own per-cluster
 * rules, which query tenant ids cluster by cluster. reformatReportTarget loads entities by id and
 * wraps each as a target with one include instance. The only state is the injected repositories.
 */
package com.veldevel.ocp.report.center.utils;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.report.center.model.ReportTarget;
import com.veldevel.ocp.report.center.model.ReportTargetInstance;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetArbitration;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetCluster;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetHost;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetTenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton with no mutable fields of its own, so all calls depend only on their arguments
 * and the repositories' current data.
 */
@Component
public class ReportTargetHelper {

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private HostOverviewRepository hostOverviewRepository;
    @Autowired
    private BinlogClusterRepository binlogClusterRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;

    /**
     * An empty or null target list yields an empty list before the type is checked. Otherwise
     * every type except TENANT requires exactly one target, and any type outside the six cases
     * throws IllegalArgumentException.
     */
    public List<Long> parseIdList(List<ReportTarget> targets, ReportType type) {
        List<Long> idList = new ArrayList<>();
        if (CollectionUtils.isEmpty(targets)) {
            return idList;
        }
        switch (type) {
            case CLUSTER:
                idList = parseClusterIdList(targets);
                break;
            case TENANT:
                idList = parseTenantIdList(targets);
                break;
            case HOST:
                idList = parseHostIdList(targets);
                break;
            case OBPROXY:
                idList = parseObproxyIdList(targets);
                break;
            case ARBITRATION:
                idList = parseArbitrationIdList(targets);
                break;
            case BINLOG:
                idList = parseBinlogIdList(targets);
                break;
            // Also reached when type is a ReportType constant not handled above. A null type fails
            // earlier, because switching on a null enum throws NullPointerException.
            default:
                throw new IllegalArgumentException("unsupported report type: " + type);
        }

        return idList;
    }

    /**
     * Reads getCluster() from each instance, so every include or exclude instance for this type
     * must carry a cluster. A null cluster throws NullPointerException, while a null clusterId is
     * skipped.
     */
    private List<Long> parseClusterIdList(List<ReportTarget> targets) {
        return parseUniqueIdList(targets,
                i -> i.getCluster().getClusterId(),
                () -> obClusterOverviewRepository.findAllIds());
    }

    /**
     * OBPROXY targets reuse the cluster slot of the instance to carry the proxy cluster id,
     * matching how reformatReportTarget builds them.
     */
    private List<Long> parseObproxyIdList(List<ReportTarget> targets) {
        return parseUniqueIdList(targets,
                i -> i.getCluster().getClusterId(),
                () -> obproxyClusterRepository.findAllIds());
    }

    private List<Long> parseHostIdList(List<ReportTarget> targets) {
        return parseUniqueIdList(targets,
                i -> i.getHost().getHostId(),
                () -> hostOverviewRepository.findAllIds());
    }

    /**
     * BINLOG targets also carry their id in the cluster slot, and their full id set comes from the
     * binlog repository.
     */
    private List<Long> parseBinlogIdList(List<ReportTarget> targets) {
        return parseUniqueIdList(targets,
                i -> i.getCluster().getClusterId(),
                () -> binlogClusterRepository.findAllIds());
    }

    /**
     * Arbitration instances carry their id in the arbitration slot rather than the cluster slot.
     */
    private List<Long> parseArbitrationIdList(List<ReportTarget> targets) {
        return parseUniqueIdList(targets, i -> i.getArbitration().getId(),
                () -> arbitrationServiceRepository.findAllIds());
    }

    /**
     * Resolves ids from a single target that has either include or exclude targets.
     */
    private List<Long> parseUniqueIdList(List<ReportTarget> targets,
            Function<ReportTargetInstance, Long> getIncludeId, Supplier<List<Long>> allIdsSupplier) {
        // Rejects both zero and several targets, although parseIdList has already filtered out an
        // empty list.
        if (targets.size() != 1) {
            throw new IllegalArgumentException("only support one target");
        }
        ReportTarget target = targets.get(0);
        List<Long> idList = new ArrayList<>();
        // A target with neither include nor exclude instances selects nothing, so the method
        // returns an empty list rather than every id.
        if (CollectionUtils.isEmpty(target.getIncludeTargets())
                && CollectionUtils.isEmpty(target.getExcludeTargets())) {
            return idList;
        }

        // with includeTargets
        if (CollectionUtils.isNotEmpty(target.getIncludeTargets())) {
            List<ReportTargetInstance> includeTargets = target.getIncludeTargets();
            // Include ids are added in order without deduplication, so listing the same entity
            // twice yields its id twice. An include with ids [5, 5] returns [5, 5].
            includeTargets.forEach(includeTarget -> {
                Long includeId = getIncludeId.apply(includeTarget);
                if (includeId != null) {
                    idList.add(includeId);
                }
            });
        }

        // with excludeTargets
        else if (CollectionUtils.isNotEmpty(target.getExcludeTargets())) {
            // all ids
            idList.addAll(allIdsSupplier.get());

            // remove ids in excludes
            List<ReportTargetInstance> excludeTargets = target.getExcludeTargets();
            // The same extractor reads exclude instances. Because excludeId is a Long,
            // List.remove(Object) is called, not remove(int), and only the first matching
            // occurrence goes. With all ids [1, 2, 3] and excludes [2, 9], the result is [1, 3]; 9
            // is ignored.
            excludeTargets.forEach(excludeTarget -> {
                Long excludeId = getIncludeId.apply(excludeTarget);
                if (excludeId != null) {
                    idList.remove(excludeId);
                }
            });
        }

        // When include instances are present, exclude instances are never read, so include takes
        // precedence.
        return idList;
    }

    /**
     * Tenant ids are resolved in one of two ways. A single target without include instances means
     * all clusters' tenants filtered by exclusions. Otherwise each target selects tenants within
     * one cluster.
     */
    private List<Long> parseTenantIdList(List<ReportTarget> targets) {
        List<Long> idList = new ArrayList<>();
        // with one target, no include targets, that means all tenants of all clusters
        if ((targets.size() == 1) & (CollectionUtils.isEmpty(targets.get(0).getIncludeTargets()))) {
            return parseAllTargetTenantIds(targets);
        }

        // with multiple targets
        for (ReportTarget target : targets) {
            // Only the first include instance of each target is read, so each target must hold at
            // least one. Extra include instances are ignored.
            ReportTargetInstance includeTarget = target.getIncludeTargets().get(0);

            // for a specific include target
            if (CollectionUtils.isNotEmpty(includeTarget.getTenants())) {
                // Explicit tenants take priority: when present, the cluster's other tenants and
                // the target's exclusions are ignored for this target.
                List<Long> includeTenantIds = includeTarget.getTenants().stream()
                        .map(ReportTargetTenant::getTenantId)
                        .collect(Collectors.toList());
                // should add the specific tenant ids
                idList.addAll(includeTenantIds);
                // Results from separate targets are concatenated without deduplication.
                continue;
            }
            // for the all tenants belong to a specific include cluster
            List<Long> allTenantIds = obTenantOverviewRepository.findAllIdsByClusterIds(
                    Collections.singleton(includeTarget.getCluster().getClusterId()));

            // Without exclude instances, the include cluster contributes every tenant id the
            // repository returns for it.
            if (CollectionUtils.isEmpty(target.getExcludeTargets())) {
                // should add all the tenant ids belong to the include cluster
                idList.addAll(allTenantIds);
                continue;
            }
            // for the excluded tenants
            ReportTargetInstance excludeTarget = target.getExcludeTargets().get(0);
            // Only the first exclude instance is used, and its tenant list must be non-null. With
            // cluster tenants [1, 2, 3] and excluded [2], ids 1 and 3 are added.
            List<Long> excludeTenantIds = excludeTarget.getTenants().stream()
                    .map(ReportTargetTenant::getTenantId)
                    .collect(Collectors.toList());
            // should add the tenants belong to the include cluster, expect for the excluded tenants
            idList.addAll(allTenantIds.stream()
                    .filter(id -> !excludeTenantIds.contains(id))
                    .collect(Collectors.toList()));
        }
        // Order follows the targets, then the repository order within each cluster.
        return idList;
    }

    /**
     * with one target, no include targets, that means all tenants of all clusters
     */
    private List<Long> parseAllTargetTenantIds(List<ReportTarget> targets) {
        // With neither includes nor excludes, this returns an empty list, just as
        // parseUniqueIdList does for an empty target.
        List<Long> idList = new ArrayList<>();
        // The exclude instances here are keyed by cluster, and each lists tenants to drop from
        // that cluster.
        ReportTarget target = targets.get(0);
        if (CollectionUtils.isEmpty(target.getExcludeTargets())) {
            return idList;
        }
        // for all clusters' tenants except for specific clusters
        List<Long> allClusterIds = obClusterOverviewRepository.findAllIds();
        // Several exclude instances for one cluster keep only the first, because of the (a, b) ->
        // a merge. Without it, Collectors.toMap would throw IllegalStateException on the duplicate
        // key.
        Map<Long, ReportTargetInstance> excludeTargetMap = target.getExcludeTargets().stream().collect(
                Collectors.toMap(t -> t.getCluster().getClusterId(), t -> t, (a, b) -> a));
        // Collects the clusters already handled one by one, so the batch query at the end skips
        // them.
        List<Long> toRemoveIds = new ArrayList<>();
        // Exclude instances for cluster ids not in the repository are never visited and have no
        // effect.
        for (Long clusterId : allClusterIds) {
            if (excludeTargetMap.containsKey(clusterId)) {
                // for the excluded tenants
                ReportTargetInstance excludeTarget = excludeTargetMap.get(clusterId);
                // A cluster listed as excluded with an empty tenant list still contributes all its
                // tenants, since the filter removes nothing.
                List<Long> excludeTenantIds = excludeTarget.getTenants().stream()
                        .map(ReportTargetTenant::getTenantId)
                        .collect(Collectors.toList());
                // should add the tenants belong to the include cluster, expect for the excluded tenants
                List<Long> allIdsByClusterIds = obTenantOverviewRepository.findAllIdsByClusterIds(
                        Collections.singleton(clusterId));
                // Example: cluster 2 has tenants [20, 21] and 20 is excluded, so 21 is added.
                // Clusters 1 and 3 are added later in one query.
                idList.addAll(allIdsByClusterIds.stream()
                        .filter(id -> !excludeTenantIds.contains(id))
                        .collect(Collectors.toList()));
                // Records the cluster so it is not queried again in the batch below.
                toRemoveIds.add(clusterId);
            }
        }
        // for all tenants of include clusters
        allClusterIds.removeAll(toRemoveIds);
        // Skips the batch query when every cluster was handled individually.
        if (CollectionUtils.isNotEmpty(allClusterIds)) {
            idList.addAll(obTenantOverviewRepository.findAllIdsByClusterIds(allClusterIds));
        }
        // Ids from individually handled clusters come first, then those of the remaining clusters.
        return idList;
    }

    /**
     * Does the reverse of parseIdList: loads entities by id and emits one target per entity found,
     * with a single include instance describing it. Ids with no entity are left out, and the order
     * follows what findAllById returns.
     */
    public List<ReportTarget> reformatReportTarget(List<Long> targetIds, ReportType type) {
        List<ReportTarget> reformattedTargets = new ArrayList<>();
        switch (type) {
            case CLUSTER:
                // Cluster instances carry the database id plus name, OB cluster id and version, so
                // callers can show them without another lookup.
                List<ObClusterOverviewEntity> allClusterEntities = obClusterOverviewRepository.findAllById(targetIds);
                for (ObClusterOverviewEntity entity : allClusterEntities) {
                    ReportTarget reportTarget = new ReportTarget();
                    ReportTargetInstance instance = new ReportTargetInstance();
                    instance.setCluster(ReportTargetCluster.builder().clusterId(entity.getId())
                            .name(entity.getName())
                            .obClusterId(entity.getObClusterId())
                            .version(entity.getObVersion())
                            .build());
                    // Collections.singletonList cannot be modified, so callers must not add
                    // instances to these targets.
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            case TENANT:
                // Groups the found tenants by owning cluster so that each cluster yields one
                // target listing its tenants.
                Map<Long, List<ObTenantOverview>> allClusterToTenantEntities =
                        obTenantOverviewRepository.findAllById(targetIds).stream()
                                .collect(Collectors.groupingBy(ObTenantOverview::getClusterId));
                List<Long> clusterIds = new ArrayList<>(allClusterToTenantEntities.keySet());
                // Reuses the CLUSTER branch through recursion to build the cluster part. Tenants
                // whose cluster is not found produce no target, because only found clusters are
                // looped over.
                List<ReportTarget> clusterTargets = reformatReportTarget(clusterIds, ReportType.CLUSTER);
                for (ReportTarget reportTarget : clusterTargets) {
                    ReportTargetInstance instance = reportTarget.getIncludeTargets().get(0);
                    // The lookup cannot miss, since clusterIds came from this map's keys and the
                    // recursive call returns only those clusters.
                    instance.setTenants(allClusterToTenantEntities.get(instance.getCluster().getClusterId()).stream()
                            .map(e -> ReportTargetTenant.builder()
                                    .tenantId(e.getId())
                                    .obTenantId(e.getObTenantId())
                                    .name(e.getName())
                                    .build()).collect(Collectors.toList()));
                    // Replaces the include list with a new singleton holding the same instance,
                    // which now carries its tenants.
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            case HOST:
                List<HostOverviewEntity> allHostEntities = hostOverviewRepository.findAllById(targetIds);
                for (HostOverviewEntity entity : allHostEntities) {
                    ReportTarget reportTarget = new ReportTarget();
                    ReportTargetInstance instance = new ReportTargetInstance();
                    // Host instances record the host's inner IP address alongside its id.
                    instance.setHost(ReportTargetHost.builder()
                            .hostId(entity.getId())
                            .hostIp(entity.getInnerIpAddress())
                            .build());
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            case OBPROXY:
                List<ObproxyClusterEntity> allObproxyEntities = obproxyClusterRepository.findAllById(targetIds);
                for (ObproxyClusterEntity entity : allObproxyEntities) {
                    ReportTarget reportTarget = new ReportTarget();
                    ReportTargetInstance instance = new ReportTargetInstance();
                    // Proxy clusters fill only id and name in the cluster slot, the slot
                    // parseObproxyIdList reads.
                    instance.setCluster(ReportTargetCluster.builder().clusterId(entity.getId())
                            .name(entity.getName())
                            .build());
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            case ARBITRATION:
                List<ArbitrationServiceEntity> allArbitrationEntities =
                        arbitrationServiceRepository.findAllById(targetIds);
                for (ArbitrationServiceEntity entity : allArbitrationEntities) {
                    ReportTarget reportTarget = new ReportTarget();
                    ReportTargetInstance instance = new ReportTargetInstance();
                    // Arbitration instances keep id, server IP and port, and the id is what
                    // parseArbitrationIdList reads back.
                    instance.setArbitration(
                            ReportTargetArbitration.builder().id(entity.getId()).svrIp(entity.getSvrIp())
                                    .svrPort(entity.getSvrPort()).build());
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            case BINLOG:
                List<BinlogClusterEntity> allBinlogEntities = binlogClusterRepository.findAllById(targetIds);
                for (BinlogClusterEntity entity : allBinlogEntities) {
                    ReportTarget reportTarget = new ReportTarget();
                    ReportTargetInstance instance = new ReportTargetInstance();
                    // Binlog clusters fill the cluster slot with id and name only, matching
                    // parseBinlogIdList.
                    instance.setCluster(ReportTargetCluster.builder().clusterId(entity.getId())
                            .name(entity.getName())
                            .build());
                    reportTarget.setIncludeTargets(Collections.singletonList(instance));
                    reformattedTargets.add(reportTarget);
                }
                break;
            default:
                // A type outside the six cases throws IllegalArgumentException, as in parseIdList.
                throw new IllegalArgumentException("unsupported report type: " + type);
        }
        // An empty targetIds list normally yields an empty result: the TENANT branch groups
        // nothing and recurses with an empty cluster list.
        return reformattedTargets;
    }
}
