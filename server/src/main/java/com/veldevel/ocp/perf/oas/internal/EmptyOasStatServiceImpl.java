/*
 * Provides an OasStatService that performs no lookups. Its cluster stat and tenant SQL stat
 * methods each return an empty immutable list, whatever ids or time bounds they receive.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.perf.oas.OasStatService;
import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSqlStat;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Registered only when ocp.env is not "oas" (case-insensitive) and ocp.perf.oas.stat.enabled
 * equals "false" (case-insensitive).
 */
@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas') and '${ocp.perf.oas.stat.enabled}'.equalsIgnoreCase('false')")
public class EmptyOasStatServiceImpl implements OasStatService {

    @Override
    public List<OasClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime) {
        return Collections.emptyList();
    }

    @Override
    public List<OasTenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        return Collections.emptyList();
    }

}
