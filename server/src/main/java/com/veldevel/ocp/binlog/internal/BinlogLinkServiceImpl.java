package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogLinkService;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Links between tenant binlog services and the obproxy clusters that route to them, from metadb.
 */
@Service
public class BinlogLinkServiceImpl implements BinlogLinkService {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    /**
     * The obproxy clusters linked to any tenant binlog service of the binlog cluster, each once.
     */
    @Override
    public List<TenantBinlogService.TenantBinlogServiceObproxyCluster> getTenantBinlogLinks(Long binlogClusterId) {
        List<ObTenantBinlogServiceEntity> services =
                binlogDaoManager.listTenantBinlogServicesByBinlogClusterId(binlogClusterId);
        return services.stream()
                .flatMap(service -> service.getObproxyClusters().stream())
                .map(link -> new TenantBinlogService.TenantBinlogServiceObproxyCluster(link.getObproxyClusterId(),
                        link.getObproxyClusterName()))
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> listTenantBinlogServiceIdsByObproxyClusterId(Long obproxyClusterId) {
        return binlogDaoManager.listTenantBinlogServiceIdsByObproxyClusterId(obproxyClusterId);
    }
}
