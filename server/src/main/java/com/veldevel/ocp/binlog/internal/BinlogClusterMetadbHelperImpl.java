/*
 * Answers which binlog clusters keep their metadb in which tenant. Each method reads every cluster
 * through the DAO manager and inspects each cluster's metadb info in memory. One method filters
 * the clusters by a single tenant id. The other groups all cluster names by tenant id. Neither
 * writes anything back.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogClusterMetadbHelper;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogClusterMetadbHelperImpl implements BinlogClusterMetadbHelper {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    /**
     * Calling equals on the given id means a null tenantId throws NullPointerException. A cluster
     * whose metadb tenant id is null never matches. Every cluster must carry metadb info, or
     * getMetadbInfo() would yield null and the call on it fails.
     */
    @Override
    public List<String> listBinlogClusterNamesUsingTenantAsMetadb(Long tenantId) {
        List<BinlogClusterEntity> binlogClusters = binlogDaoManager.listAllClusters();
        List<String> filteredBinlogClusterNames = binlogClusters.stream()
                // metadb tenant id is same with given tenant id
                .filter(binlogCluster -> tenantId.equals(binlogCluster.getMetadbInfo().getTenantId()))
                .map(BinlogClusterEntity::getName)
                .collect(Collectors.toList());

        log.info("These binlog clusters:={} use tenant={} as metadb.", filteredBinlogClusterNames, tenantId);
        return filteredBinlogClusterNames;
    }

    @Override
    public Map<Long, List<String>> listAllBinlogClusterMetadbRelation() {
        List<BinlogClusterEntity> allBinlogClusters = binlogDaoManager.listAllClusters();

        // Names are grouped by metadb tenant id, keeping the order returned by listAllClusters.
        // For example, clusters a (tenant 1), b (tenant 2) and c (tenant 1) give {1=[a, c],
        // 2=[b]}. Because HashMap accepts a null key, clusters with no tenant id are grouped under
        // null.
        Map<Long, List<String>> metaTenantId2BinlogClusterNames = new HashMap<>();
        for (BinlogClusterEntity binlogCluster : allBinlogClusters) {
            Long metaTenantId = binlogCluster.getMetadbInfo().getTenantId();
            String binlogClusterName = binlogCluster.getName();
            // getOrDefault returns a fresh list for the first name of a tenant. That list is not
            // in the map yet, so the put below is what stores it.
            List<String> binlogClusterNames =
                    metaTenantId2BinlogClusterNames.getOrDefault(metaTenantId, new ArrayList<>());
            binlogClusterNames.add(binlogClusterName);
            metaTenantId2BinlogClusterNames.put(metaTenantId, binlogClusterNames);
        }
        return metaTenantId2BinlogClusterNames;
    }
}
