package com.veldevel.ocp.perf.sql.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitStats;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Text forms of a tenant's units for the tenant snapshot (ob_hist_tenant).
 */
public final class TenantUtils {

    private TenantUtils() {
    }

    /**
     * The distinct unit configs of the tenant, e.g. "max_cpu=4.0,min_cpu=2.0,memory_size=8589934592";
     * several configs are joined by ";". Empty when the tenant has no unit.
     */
    public static String getUnitConfigStr(List<ObUnitStats> unitStats, Long obTenantId) {
        if (unitStats == null) {
            return "";
        }
        return unitStats.stream()
                .filter(u -> Objects.equals(u.getTenantId(), obTenantId))
                .map(u -> String.format("max_cpu=%s,min_cpu=%s,memory_size=%s",
                        u.getMaxCpu(), u.getMinCpu(), u.getMemorySize()))
                .distinct()
                .sorted()
                .collect(Collectors.joining(";"));
    }

    /**
     * The tenant's servers as "ip:port" joined by ",", sorted. Empty when the tenant has no unit.
     */
    public static String getTenantServerListStr(List<ObUnitStats> unitStats, ObTenantEntity tenant) {
        if (unitStats == null) {
            return "";
        }
        return unitStats.stream()
                .filter(u -> Objects.equals(u.getTenantId(), tenant.getObTenantId()))
                .map(u -> u.getSvrIp() + ":" + u.getSvrPort())
                .distinct()
                .sorted()
                .collect(Collectors.joining(","));
    }
}
