/*
 * Relates binlog clusters, tenant binlog services and OBProxy clusters: links per binlog cluster,
 * and service ids per OBProxy cluster.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.TenantBinlogService;

import java.util.List;

public interface BinlogLinkService {

    List<TenantBinlogService.TenantBinlogServiceObproxyCluster> getTenantBinlogLinks(Long binlogClusterId);

    List<Long> listTenantBinlogServiceIdsByObproxyClusterId(Long obproxyClusterId);

}
