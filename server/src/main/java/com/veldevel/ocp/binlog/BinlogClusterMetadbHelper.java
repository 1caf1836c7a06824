package com.veldevel.ocp.binlog;

import java.util.List;
import java.util.Map;

public interface BinlogClusterMetadbHelper {

    /**
     * Narrower form of the relation below, limited to a single metadb tenant.
     */
    List<String> listBinlogClusterNamesUsingTenantAsMetadb(Long tenantId);

    /**
     * Get all binlog-cluster-metadb relation
     *
     * @return Map of metadb tenant id and associated binlog cluster names
     */
    Map<Long, List<String>> listAllBinlogClusterMetadbRelation();

}
