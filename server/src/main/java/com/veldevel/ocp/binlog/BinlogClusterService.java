package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;

import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * BinlogCluster means OceanBase BinlogService
 *
 * This service only provides the basic read operations of BinlogCluster,
 * for the CRUD operation of BinlogCluster, please refer to {@link BinlogClusterOperationService}
 */
public interface BinlogClusterService {

    /**
     * Paged, filtered view, while the next method returns every cluster without paging.
     */
    Page<BinlogCluster> listBinlogClustersView(QueryBinlogClusterParam queryParam, Pageable pageable);

    List<BinlogCluster> listBinlogClusters();

    BinlogCluster getBinlogCluster(Long id);

    /**
     * Mapping <host id> to <cluster id>
     *
     * @param clusterIds cluster specified
     * @return list of host id
     */
    List<Long> findAllHostIdByByClusterIds(List<Long> clusterIds);

    List<Long> findAllClusterIds();

    /**
     * Empty when no binlog cluster is found for the given host id.
     */
    Optional<BinlogCluster> getBinlogClusterByHostId(Long hostId);

    /**
     * Empty when no cluster has this name.
     */
    Optional<BinlogCluster> findBinlogClusterByName(String name);

    /**
     * Returns the server directly, not wrapped in Optional like the lookups above.
     */
    BinlogServer getBinlogServer(Long binlogServerId);

    Page<BinlogCluster> listBinlogClusters(QueryBinlogClusterParam queryParam, Pageable pageable);

    void deleteBinlogClusterInfo(Long binlogClusterId);

    BinlogClusterMetadbInfo buildMetadbInfo(CreateBinlogClusterRequest.BinlogClusterMetadbConfig metaDbConnectConfig);
}
