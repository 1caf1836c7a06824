/*
 * Keeps a Caffeine cache that maps an OB cluster name to the list of cluster entries sharing that
 * name. Entries are read from the multi-cluster repository or from the local mappers, chosen on
 * each call by OcpClusterProperty. A scheduled job rebuilds every entry, events reload named
 * clusters, and the put methods patch cached lists in place. The query methods scan all cached
 * values. Each cached list is a CopyOnWriteArrayList shared between the cache and its callers, so
 * in-place edits show up in later reads without a new put, and a reader streaming a list is not
 * disturbed by a concurrent add.
 */
package com.veldevel.ocp.configurl.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.dao.McConfigServerRepo;
import com.veldevel.ocp.core.configurl.dao.ObClusterMapper;
import com.veldevel.ocp.core.configurl.dao.ObProxyClusterMapper;
import com.veldevel.ocp.core.configurl.dao.ObTenantMapper;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.configurl.model.ObClusterInfo;
import com.veldevel.ocp.core.configurl.model.ObTenantInfo;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigServerCacheHolder {

    @Resource
    private ObClusterMapper obClusterMapper;

    @Resource
    private ObProxyClusterMapper obProxyClusterMapper;

    @Resource
    private ObTenantMapper obTenantMapper;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Resource
    private McConfigServerRepo mcConfigServerRepo;

    /**
     * key : ob cluster name value : List<ClusterCacheInfo>
     */
    private final LoadingCache<String, List<ClusterCacheInfo>> configServerCache = Caffeine.newBuilder()
            .initialCapacity(20)
            // Reloads run in the caller's thread, so a refresh has finished when the event returns.
            .executor(Runnable::run)
            .build(this::getObClusterCacheInfo);

    /**
     * Runs every 60 seconds by default, after a first delay of 30 seconds. A failure is only
     * logged. If the database read fails before the invalidate step, the entries already cached
     * stay as they were until the next run.
     */
    @Scheduled(fixedDelayString = "${ocp.config.server.cache.refresh.interval:60}", initialDelay = 30,
               timeUnit = TimeUnit.SECONDS)
    public void refreshCache() {
        try {
            refreshAllCacheInfo();
        } catch (Exception ex) {
            log.warn("[ConfigServerCache]:Failed to fresh config server cache", ex);
        }
    }

    @EventListener
    public void onRefreshClusterCacheEvent(RefreshClusterCacheEvent event) {
        log.info("[ConfigServerCache]:Refresh cluster {} cache", event.getClusterNames());
        // Each refresh reloads through getObClusterCacheInfo in this thread. A name missing from
        // the cache is loaded as new. If the loader returns null, Caffeine removes any existing
        // mapping for that name.
        event.getClusterNames().forEach(configServerCache::refresh);
        log.info("[ConfigServerCache]:Refresh cluster cache success");
    }

    public void putOrUpdate(String clusterName, Long obClusterId, String rootServerJson) {
        ClusterCacheInfo newNode = new ClusterCacheInfo();
        newNode.setClusterName(clusterName);
        newNode.setObClusterId(obClusterId);
        newNode.setRootServerJson(rootServerJson);
        newNode.setGroupName(clusterName);
        log.info("[ConfigServerCache]:Put cluster info {} into config server cache", newNode);

        // get loads the name from the database when it is absent. A null result means the database
        // has no cluster of that name, so a one-element list holding the new node is put in its
        // place.
        List<ClusterCacheInfo> cacheInfos = configServerCache.get(clusterName);
        if (CollectionUtils.isEmpty(cacheInfos)) {
            // null or is empty
            configServerCache.put(clusterName,
                    Lists.newCopyOnWriteArrayList(Collections.singletonList(newNode)));
        } else {
            // Without an id, the new JSON is applied to every entry of that name.
            if (obClusterId == null) {
                cacheInfos.forEach(node -> node.setRootServerJson(rootServerJson));
            } else {
                // equals compares name and id, and newNode carries this name, so this finds the
                // entry with the same id. If none matches, the node is appended without proxy
                // cluster names and with an empty tenant list.
                ClusterCacheInfo cacheInfo =
                        cacheInfos.stream().filter(c -> c.equals(newNode)).findFirst().orElse(null);
                if (cacheInfo == null) {
                    cacheInfos.add(newNode);
                } else {
                    cacheInfo.setRootServerJson(rootServerJson);
                }
            }
        }
        log.info("[ConfigServerCache]:Put cluster info into config server cache success");
    }

    public void putTenantInfo(String clusterName, ObTenantInfo obTenantInfo) {
        log.info("[ConfigServerCache]:Put tenant into cache, cluster:{}, tenant:{}",
                clusterName, obTenantInfo);
        // If the cluster is absent or empty, a synchronous refresh loads it from the database. The
        // list is then read again, because the first result does not see the reload.
        List<ClusterCacheInfo> cacheInfos = configServerCache.get(clusterName);
        if (CollectionUtils.isEmpty(cacheInfos)) {
            log.info("[ConfigServerCache]:Cluster {} not in cache, now refresh",
                    clusterName);
            configServerCache.refresh(clusterName);
        }
        cacheInfos = configServerCache.get(clusterName);
        if (CollectionUtils.isNotEmpty(cacheInfos)) {
            // 补充租户信息到缓存，这里只需要考虑一个集群组
            cacheInfos.get(0).getTenantInfos().remove(obTenantInfo);
            cacheInfos.get(0).getTenantInfos().add(obTenantInfo);
        }
        log.info("[ConfigServerCache]:Success put tenant into cache, cluster:{}, tenant:{}", clusterName, obTenantInfo);
    }

    /**
     * The next get of this name reloads it from the database through the loader.
     */
    public void invalidate(String clusterName) {
        configServerCache.invalidate(clusterName);
    }

    /**
     * With a null id, returns the JSON of every same-name entry. With an id, returns the JSON of
     * that entry, or falls back to a direct database lookup. Example: cache holds ids [1]; a
     * request for id 2 that exists in the database appends it, so the list becomes [1, 2] and the
     * result is [json of 2]. Later requests for id 2 are then served from the cache.
     */
    public List<String> getRootServerInfo(String clusterName, Long obClusterId) {
        List<ClusterCacheInfo> clusterCacheInfos = configServerCache.get(clusterName);
        // A null here comes from the loader, meaning the database has no cluster of this name.
        if (clusterCacheInfos == null) {
            // 内存缓存中没有Cluster信息
            log.warn("[ConfigServerCache]:Cluster {} was not found in config server.", clusterName);
            return Collections.emptyList();
        }
        if (obClusterId == null) {
            return clusterCacheInfos.stream()
                    .map(ClusterCacheInfo::getRootServerJson)
                    .collect(Collectors.toList());
        }
        ClusterCacheInfo cluster = clusterCacheInfos.stream()
                .filter(c -> obClusterId.equals(c.getObClusterId()))
                .findFirst().orElse(null);
        if (cluster == null) {
            // 内存缓存中没有ob集群信息
            log.warn("[ConfigServerCache]:Cluster {}:{} was not found in cache.", clusterName, obClusterId);
            ClusterCacheInfo cacheInfo = getObClusterCacheInfoByNameAndObClusterId(clusterName, obClusterId);
            if (cacheInfo != null) {
                // 元数据中存在该obClusterId，补充到内存缓存
                log.info("[ConfigServerCache]: Cluster {}:{} was found in meta", clusterName, obClusterId);
                // The appended entry has no proxy cluster names and no tenants until the next full
                // refresh replaces the list.
                clusterCacheInfos.add(cacheInfo);
                return Collections.singletonList(cacheInfo.getRootServerJson());
            } else {
                log.info("[ConfigServerCache]: Cluster {}:{} was not found in meta", clusterName, obClusterId);
                return Collections.emptyList();
            }
        }
        return Collections.singletonList(cluster.getRootServerJson());
    }

    public List<String> getAllObClusterNames() {
        // Only names currently held are returned. Names never requested since the last refresh, or
        // whose load returned null, are absent.
        return new ArrayList<>(configServerCache.asMap().keySet());
    }

    public List<ObTenantInfo> getObTenantInfos(String obproxyClusterName, List<String> serviceNames) {
        // Matching is case-insensitive. A request for "ABC" matches a tenant whose service name is
        // "abc". serviceNames must be non-null.
        List<String> lowerServiceNames = serviceNames.stream().map(String::toLowerCase).toList();
        Map<String, List<ClusterCacheInfo>> cacheMap = configServerCache.asMap();

        // An empty proxy cluster name selects every cached cluster. Otherwise an entry must list
        // that proxy cluster name, and entries with a null set are skipped.
        List<ClusterCacheInfo> allClusters = cacheMap.values().stream()
                .flatMap(Collection::stream)
                .filter(c -> StringUtils.isEmpty(obproxyClusterName) ||
                        (c.getObproxyClusters() != null && c.getObproxyClusters().contains(obproxyClusterName)))
                .toList();

        List<ObTenantInfo> tenantInfos = allClusters.stream()
                .flatMap(cluster -> cluster.getTenantInfos().stream()).toList();

        // Tenants with a null service name never match.
        return tenantInfos.stream()
                .filter(t -> t.getServiceName() != null && lowerServiceNames.contains(t.getServiceName().toLowerCase()))
                .collect(Collectors.toList());
    }

    public List<String> getObClusterNamesByGroupName(String groupName) {
        ConcurrentMap<String, List<ClusterCacheInfo>> cacheMap = configServerCache.asMap();
        // distinct is needed because several entries can share one cluster name and group.
        return cacheMap.values().stream().flatMap(Collection::stream)
                .filter(c -> c.getGroupName().equals(groupName))
                .map(ClusterCacheInfo::getClusterName)
                .distinct()
                .collect(Collectors.toList());
    }

    public Set<String> getObClusterNamesByObProxyClusterName(String obproxyClusterName) {
        ConcurrentMap<String, List<ClusterCacheInfo>> cacheMap = configServerCache.asMap();
        // Collecting to a set collapses entries that share a cluster name.
        return cacheMap.values().stream().flatMap(Collection::stream)
                .filter(c -> CollectionUtils.isNotEmpty(c.getObproxyClusters()) &&
                        c.getObproxyClusters().contains(obproxyClusterName))
                .map(ClusterCacheInfo::getClusterName)
                .collect(Collectors.toSet());
    }

    public List<String> getAllServiceNames(String obproxyClusterName) {

        // Uses the same proxy cluster filter as getObTenantInfos.
        List<ClusterCacheInfo> allClusters = configServerCache.asMap().values().stream()
                .flatMap(Collection::stream)
                .filter(c -> StringUtils.isEmpty(obproxyClusterName) ||
                        (c.getObproxyClusters() != null && c.getObproxyClusters().contains(obproxyClusterName)))
                .toList();

        List<ObTenantInfo> tenantInfos = allClusters.stream()
                .flatMap(cluster -> cluster.getTenantInfos().stream()).toList();

        // Returns each non-null service name once, in natural string order.
        return tenantInfos.stream()
                .map(ObTenantInfo::getServiceName)
                .filter(Objects::nonNull)
                .distinct()
                .sorted(String::compareTo)
                .collect(Collectors.toList());

    }

    /**
     * 缓存方法
     *
     * @param clusterName ob集群名
     * @return 同名ob集群的缓存信息，未找到时为 null
     */
    private List<ClusterCacheInfo> getObClusterCacheInfo(String clusterName) {
        // Returns null rather than an empty list when nothing is found. Caffeine then stores no
        // mapping, and get returns null to the caller.
        log.info("[ConfigServerCache]:Get ob cluster {} cache info from db", clusterName);
        List<ClusterCacheInfo> clusterCacheInfos = getObClusterCacheInfoByName(clusterName);
        if (CollectionUtils.isEmpty(clusterCacheInfos)) {
            // miss cache
            log.warn("[ConfigServerCache]:Ob cluster {} not found in config server", clusterName);
            return null;
        }
        List<String> obproxyCluster = selectObProxyClusterNamesByLinkedObCluster(clusterName);
        // Each entry gets its own HashSet copy of the proxy cluster names, so editing one entry's
        // set leaves the others unchanged.
        clusterCacheInfos.forEach(cacheInfo -> cacheInfo.setObproxyClusters(new HashSet<>(obproxyCluster)));

        ClusterCacheInfo cluster = clusterCacheInfos.get(0);
        // Only the first entry gets tenants, loaded by its own id. The other same-name entries
        // keep empty lists.
        cluster.setTenantInfos(getObTenantInfosByNameAndObClusterId(clusterName, cluster.getObClusterId()));
        log.info("[ConfigServerCache]:Get ob cluster {} cache info from db success.", clusterName);
        return clusterCacheInfos;
    }

    private void refreshAllCacheInfo() {
        // 1. get obCluster info from db
        log.info("[ConfigServerCache]:Refresh all config server cache info");
        List<ObClusterInfo> obClusterInfos = selectAllObClusterInfo();
        // Unlike the loader, this path gives every same-name entry the full tenant list of that
        // cluster name.
        List<ClusterCacheInfo> cacheInfos = obClusterInfos.stream()
                .map(ClusterCacheInfo::fromObClusterInfo)
                .collect(Collectors.toList());

        // 2. refresh obTenants info
        attachObTenantInfo(cacheInfos);

        // 3. group
        Map<String, List<ClusterCacheInfo>> currentClusterMap = cacheInfos.stream()
                .collect(Collectors
                        .groupingBy(ClusterCacheInfo::getClusterName,
                                Collectors.collectingAndThen(Collectors.toList(), CopyOnWriteArrayList::new)));

        // 4. linked obproxy cluster name
        currentClusterMap.forEach((clusterName, clusterList) -> {
            List<String> obProxyClusters = selectObProxyClusterNamesByLinkedObCluster(clusterName);
            clusterList.forEach(cluster -> cluster.setObproxyClusters(Sets.newHashSet(obProxyClusters)));
        });

        // Names cached but no longer returned by the database are dropped. The difference is taken
        // before putAll adds the fresh names to the key set.
        SetUtils.SetView<String> deletedClusters = SetUtils.difference(configServerCache.asMap().keySet(),
                currentClusterMap.keySet());
        // 5. invalidate
        configServerCache.invalidateAll(deletedClusters);
        log.info("[ConfigServerCache]:Invalidate clusters {} cache info success.", deletedClusters);
        // 6. put to cache
        configServerCache.putAll(currentClusterMap);
        log.info("[ConfigServerCache]:Refresh all config server cache info success, cached size: {}",
                currentClusterMap.size());
    }

    /**
     * Tenants are grouped by cluster name only, so all same-name entries share one list instance.
     * A failure anywhere here is logged and leaves the entries with their default empty lists, so
     * the refresh still goes ahead.
     */
    private void attachObTenantInfo(List<ClusterCacheInfo> cacheInfos) {
        try {
            // 补充租户信息
            List<ObTenantInfo> allTenantInfos = selectAllObTenantInfo();
            Map<String, List<ObTenantInfo>> obTenantMap = allTenantInfos.stream()
                    .collect(Collectors.groupingBy(ObTenantInfo::getClusterName));
            for (ClusterCacheInfo cacheInfo : cacheInfos) {
                List<ObTenantInfo> tenantInfos = obTenantMap
                        .getOrDefault(cacheInfo.getClusterName(), new ArrayList<>());
                cacheInfo.setTenantInfos(tenantInfos);
            }
        } catch (Exception ex) {
            log.warn("Failed to fill local ob tenant info", ex);
        }
    }

    /**
     * In multi-cluster mode, the repository's names are appended to the local ones and duplicates
     * are removed. If the repository fails, only a message is logged and the local names are kept.
     */
    private List<String> selectObProxyClusterNamesByLinkedObCluster(String clusterName) {
        // todo : maybe should cache
        List<String> obproxyClusterNames = obProxyClusterMapper.selectNamesByLinkedObCluster(clusterName);
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            try {
                obproxyClusterNames.addAll(mcConfigServerRepo.selectObProxyNameByLinkedObCluster(clusterName));
            } catch (Exception ex) {
                log.warn("Failed to get ob links from mc tables. err message:{}", ex.getMessage());
            }
            return obproxyClusterNames.stream().distinct().collect(Collectors.toList());
        }
        return obproxyClusterNames;
    }

    private List<ObTenantInfo> getObTenantInfosByNameAndObClusterId(String clusterName, Long obClusterId) {
        // In multi-cluster mode, a repository failure yields an empty tenant list. In local mode,
        // exceptions from the mapper reach the caller.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            try {
                return mcConfigServerRepo.selectObTenantByClusterNameAndObClusterId(clusterName, obClusterId);
            } catch (Exception ex) {
                log.warn("Get ob tenants from mc tables failed. err message:{}", ex.getMessage());
                return new ArrayList<>();
            }
        } else {
            return obTenantMapper.selectByClusterNameAndObClusterId(clusterName, obClusterId);
        }
    }

    private ClusterCacheInfo getObClusterCacheInfoByNameAndObClusterId(String clusterName, Long obClusterId) {
        ObClusterInfo clusterInfo;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            clusterInfo = mcConfigServerRepo.selectObClusterByNameAndObClusterId(clusterName, obClusterId);
        } else {
            clusterInfo = obClusterMapper.selectObClusterByNameAndObClusterId(clusterName, obClusterId);
        }
        // Returns null when neither source has a row for this name and id.
        return Optional.ofNullable(clusterInfo).map(ClusterCacheInfo::fromObClusterInfo).orElse(null);
    }

    private List<ClusterCacheInfo> getObClusterCacheInfoByName(String clusterName) {
        List<ObClusterInfo> obClusterInfos;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            obClusterInfos = mcConfigServerRepo.selectObClusterByName(clusterName);

        } else {
            obClusterInfos = obClusterMapper.selectObClusterByName(clusterName);
        }
        // Collected into a CopyOnWriteArrayList because the loader stores this list in the cache,
        // where callers mutate it while others stream it.
        return obClusterInfos.stream()
                .map(ClusterCacheInfo::fromObClusterInfo)
                .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
    }

    private List<ObClusterInfo> selectAllObClusterInfo() {
        // The multi-cluster flag is read on each call, so a change to it takes effect on the next
        // load or refresh.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return mcConfigServerRepo.selectAllObCluster();
        } else {
            return obClusterMapper.selectAllObCluster();
        }
    }

    private List<ObTenantInfo> selectAllObTenantInfo() {
        // The flag decides the source here in the same way as for cluster rows, so tenants and
        // clusters come from the same source within one refresh.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return mcConfigServerRepo.selectAllObTenantInfo();
        } else {
            return obTenantMapper.selectAllObTenantInfo();
        }
    }

}
