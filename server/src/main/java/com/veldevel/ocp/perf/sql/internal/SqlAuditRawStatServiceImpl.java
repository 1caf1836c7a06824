/*
 * Turns the summed raw SQL stat rows of a cluster's tenants into per-SQL summaries for top-SQL
 * views. Both top-SQL entry points resolve the cluster, call query once per selected tenant, then
 * sort and trim the merged list. query maps the requested server to its ob server id and reads
 * rows grouped by database, user and SQL id. toSummary converts each row, taking text and database
 * name from the SQL info cache, the row or the context service. getSqlStatTrendsQuerySpec stands
 * apart and only picks a row level from the window length.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.model.StatSpec;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Top SQL from the raw SQL stat rows (level 0: per server, database, user and SQL), summed per SQL over the
 * window of the query.
 */
@Slf4j
@Service
public class SqlAuditRawStatServiceImpl implements SqlAuditRawStatService {

    /**
     * Resolves the cluster by id; its tenant and server lists decide which tenants are queried and
     * how a server id is translated.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Source of the stat rows; every query built here asks for level 0 rows grouped by database,
     * user and SQL id.
     */
    @Autowired
    private SqlAuditRawStatAccess rawStatAccess;

    /**
     * Last fallback for a database name, used only when neither the cached SQL info nor the row
     * carries one.
     */
    @Autowired
    private SqlStatContextService contextService;

    /**
     * Consulted once per row; a hit supplies the SQL text and, when set, the database name.
     */
    @Autowired
    private SqlInfoCacheService sqlInfoCacheService;

    @Override
    public List<SqlAuditStatSummary> topSql(QueryTopSqlParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(param.clusterId);
        // Only the tenant whose id equals param.tenantId is queried, so the list holds that
        // tenant's SQLs, largest summed elapsed time first; a tenant id matching no tenant gives
        // an empty list.
        List<SqlAuditStatSummary> result = cluster.getTenants().stream()
                .filter(t -> t.getId().equals(param.tenantId))
                .flatMap(t -> query(cluster, t, param).stream())
                .sorted(Comparator.comparing(SqlAuditStatSummary::getSumElapsedTime).reversed())
                .collect(Collectors.toList());
        // A null limit returns the whole sorted list, otherwise only the first entries, e.g. 100
        // rows with limit 10 keep the top 10.
        return param.limit == null ? result : result.stream().limit(param.limit).collect(Collectors.toList());
    }

    /**
     * SQLs of every tenant of the cluster (of one server when the query names one), each with its share of
     * the CPU time all of them took; largest CPU time first.
     */
    public List<SqlAuditStatSummary> clusterTopSql(QueryTopSqlParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(param.clusterId);
        List<SqlAuditStatSummary> all = new ArrayList<>();
        cluster.getTenants().forEach(t -> all.addAll(query(cluster, t, param)));
        // Total CPU time in milliseconds over all tenants' rows, the base of every share.
        double totalCpuMs = all.stream().mapToDouble(SqlAuditStatSummary::getSumCpuTimeMs).sum();
        // Each share is 100 × its CPU time over the total, passed to avg2; e.g. 25 ms of 200 ms
        // gives 12.5 before avg2. A total of zero or less sets every share to 0, avoiding a
        // division by zero.
        all.forEach(s -> s.setCpuPercentage(totalCpuMs <= 0 ? 0D : SqlStatUtils.avg2(100 * s.getSumCpuTimeMs() / totalCpuMs)));
        // Sorted in place after the shares are set, so each share is against the full total even
        // when the limit then drops rows.
        all.sort(Comparator.comparing(SqlAuditStatSummary::getSumCpuTimeMs).reversed());
        return param.limit == null ? all : all.stream().limit(param.limit).collect(Collectors.toList());
    }

    /**
     * Level of the stat rows to read for a trend over the interval: minute rows up to a day, then coarser
     * roll-ups.
     */
    public StatSpec getSqlStatTrendsQuerySpec(Interval interval) {
        Duration length = Duration.between(interval.start, interval.end);
        // Windows up to and including one day read level 0, up to seven days level 1, longer ones
        // level 2; e.g. exactly 1 day gives 0 and 3 days give 1. An end before the start gives a
        // negative length, hence level 0.
        int level = length.compareTo(Duration.ofDays(1)) <= 0 ? 0 : length.compareTo(Duration.ofDays(7)) <= 0 ? 1 : 2;
        return StatSpec.builder().level(level).build();
    }

    private List<SqlAuditStatSummary> query(ObClusterEntity cluster, ObTenantEntity tenant, QueryTopSqlParam param) {
        Long obServerId = null;
        // The request's serverId is matched against the cluster's servers and replaced by that
        // server's ob server id; a null serverId, or one matching no server, leaves obServerId
        // null in the query.
        if (param.serverId != null) {
            obServerId = cluster.getServers().stream().filter(s -> s.getId().equals(param.serverId))
                    .map(ObServerEntity::getObServerId).findAny().orElse(null);
        }
        // The window is converted once and reused for the query and for every summary, so the rate
        // and the reported bounds use the same values.
        long startUs = TimeUtils.toUs(param.startTime);
        long endUs = TimeUtils.toUs(param.endTime);
        QuerySqlAuditRawStatGroupBy query = QuerySqlAuditRawStatGroupBy.builder()
                .level(0)
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .obTenantId(tenant.getObTenantId())
                .obServerId(obServerId)
                .includeInner(param.inner)
                .startTimeUs(startUs)
                .endTimeUs(endUs)
                .build();
        List<SqlAuditRawStatEntity> rows = rawStatAccess.queryGroupByDbUserSqlId(query);
        return rows.stream().map(r -> toSummary(cluster, tenant, r, startUs, endUs)).collect(Collectors.toList());
    }

    private SqlAuditStatSummary toSummary(ObClusterEntity cluster, ObTenantEntity tenant, SqlAuditRawStatEntity r,
            long startUs, long endUs) {
        // A null execution count counts as 0 for the rate and the averages.
        long exec = r.exec == null ? 0L : r.exec;
        SqlInfo sqlInfo = sqlInfoCacheService.get(r);
        // Database name precedence is the cached SQL info's name, then the row's, then a lookup by
        // cluster, tenant and database id.
        String dbName = sqlInfo != null && sqlInfo.dbName != null ? sqlInfo.dbName : r.dbName != null ? r.dbName
                : contextService.getDatabaseName(r.obClusterId, r.clusterName, r.obTenantId, r.obDbId);
        // On a cache miss a minimal SqlInfo is built from the row so every summary carries one;
        // its short text stays null.
        if (sqlInfo == null) {
            sqlInfo = SqlInfo.builder().sqlId(r.sqlId).dbName(dbName).userName(r.userName).build();
        }
        // Cluster, tenant and resolved database name are set on the SqlInfo in both cases,
        // overwriting what it held.
        sqlInfo.clusterId = cluster.getId();
        sqlInfo.tenantId = tenant.getId();
        sqlInfo.tenantName = tenant.getName();
        sqlInfo.dbName = dbName;
        // For execPs the factor 1,000,000 scales the executions against the window length in
        // microseconds, giving a per-second rate; sums go through usToMsRound2 and averages divide
        // by the execution count via avgUsTime.
        return SqlAuditStatSummary.builder()
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .obTenantId(tenant.getObTenantId())
                .tenantId(tenant.getId())
                .tenantName(tenant.getName())
                .obServerId(r.obServerId)
                .obDbId(r.obDbId)
                .dbName(dbName)
                .userName(r.userName)
                .sqlId(r.sqlId)
                .sqlTextShort(sqlInfo.sqlTextShort)
                .sqlInfo(sqlInfo)
                .executions(exec)
                .execPs(SqlStatUtils.avg2(1000000 * exec, endUs - startUs))
                .sumCpuTimeMs(SqlStatUtils.usToMsRound2(r.cpuTimeUs))
                .avgCpuTime(SqlStatUtils.avgUsTime(r.cpuTimeUs, exec))
                .sumElapsedTime(SqlStatUtils.usToMsRound2(r.elapsedTimeUs))
                .avgElapsedTime(SqlStatUtils.avgUsTime(r.elapsedTimeUs, exec))
                .sumWaitTime(SqlStatUtils.usToMsRound2(r.totalWaitTimeUs))
                .startTimeUs(startUs)
                .endTimeUs(endUs)
                .build();
    }
}
