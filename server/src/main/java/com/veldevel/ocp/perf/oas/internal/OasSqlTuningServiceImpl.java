/*
 * Produces index-creation tuning advice for the costliest SQL statements, either of one tenant or
 * of every non-sys tenant in a cluster. Both public methods fetch top SQL summaries from the raw
 * stat service and load a per-tenant stat context. They then run the index advisor over the
 * statements in parallel on a fork-join pool owned by this bean. The pool is created in init and
 * shut down in clean under one name. Each result is built by mapToSqlTuningAdvice, and entries
 * with an empty index list are dropped before returning.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.oas.OasSqlTuningService;
import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.IndexCreationAdvisor;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OasSqlTuningServiceImpl implements OasSqlTuningService {

    @Autowired
    private SqlAuditRawStatService statService;

    @Autowired
    private IndexCreationAdvisor indexCreationAdvisor;

    @Autowired
    private SqlStatContextService contextService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    private ForkJoinPool forkJoinPool;

    @PostConstruct
    public void init() {
        // The same name string is passed to shutdown in clean, so the two must stay equal.
        forkJoinPool = threadPoolManager.newForkJoinPool("oas-sql-tuning-fork-join", 8);
    }

    @PreDestroy
    public void clean() {
        threadPoolManager.shutdown("oas-sql-tuning-fork-join");
    }

    @Override
    public List<SqlTuningAdvice> getSqlTuningAdvicesForCluster(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit) {
        // This filter drops only a tenant named exactly "sys"; the filters inside the branches
        // below also drop case variants such as "SYS".
        List<ObTenantEntity> allTenants = clusterDaoManager.nullSafeGetCluster(clusterId)
                .getTenants().stream().filter(t -> !"sys".equals(t.getName())).collect(Collectors.toList());
        log.info("begin to get top SQL of all tenants of cluster:{}", clusterId);
        List<SqlAuditStatSummary> topSql =
                Collections.synchronizedList(new ArrayList<>());

        // query tenants in parallel only when there are more than two of them
        if (allTenants.size() > 2) {
            // Running the parallel stream inside a task of this pool makes its subtasks use this
            // pool's workers rather than the common pool, and join blocks until every tenant is
            // queried; topSql is synchronized because several workers add to it at once.
            forkJoinPool.submit(() -> {
                allTenants.parallelStream().filter(t -> !"sys".equalsIgnoreCase(t.getName()))
                        .forEach(t -> topSql.addAll(statService.topSql(buildQueryTopSqlParam(clusterId, startTime,
                                endTime, limit, t))));
            }).join();
        } else {
            allTenants.stream().filter(t -> !"sys".equalsIgnoreCase(t.getName()))
                    .forEach(t -> topSql.addAll(statService.topSql(buildQueryTopSqlParam(clusterId, startTime,
                            endTime, limit, t))));
        }
        // Ranks the merged rows of all tenants by sumElapsedTime, highest first, and keeps 10
        // across the whole cluster before grouping by tenant; e.g. 3 tenants returning 10 rows
        // each give 30 rows, 10 survive, and the map gets at most 3 keys.
        Map<Long, List<SqlAuditStatSummary>> map = topSql.stream()
                .sorted((o1, o2) -> Double.compare(o2.getSumElapsedTime(), o1.getSumElapsedTime()))
                .limit(10).collect(Collectors.groupingBy(SqlAuditStatSummary::getTenantId));
        // One context per tenant that kept a statement; the get(0) lookups below rely on each
        // context reporting the tenant id it was requested for.
        Map<Long, List<SqlStatDataContext>> contextMap =
                map.keySet().stream().map(tenantId -> contextService.getContext(clusterId, tenantId, null))
                        .collect(Collectors.groupingBy(SqlStatDataContext::getTenantId));
        // Flattening the grouped map loses the elapsed-time order, so statements come out grouped
        // by tenant, not ranked by cost.
        List<SqlAuditStatSummary> top10Sql = map.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toList());

        List<SqlTuningAdvice> res = Collections.synchronizedList(new ArrayList<>());
        log.info("Begin to get SQL advices of top sql:{}", top10Sql);
        // carry the caller's locale and trace id into the worker threads
        Locale locale = LocaleContextHolder.getLocale();
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> {
            top10Sql.parallelStream().forEach(sql -> {
                // Locale and trace id live per thread, so each element sets them on whichever
                // worker runs it; this keeps the i18n text built in mapToSqlTuningAdvice in the
                // caller's language.
                LocaleContextHolder.setLocale(locale);
                TraceUtils.trace(traceId);
                if (indexCreationAdvisor.needTuning(sql, sql.getSqlInfo())) {
                    res.add(mapToSqlTuningAdvice(contextMap.get(sql.getTenantId()).get(0), sql.getSqlInfo(),
                            indexCreationAdvisor.advise(contextMap.get(sql.getTenantId()).get(0), sql.getSqlInfo())));
                }
            });
        }).join();
        // Removes entries whose advisor found no index to create, even though needTuning accepted
        // the statement.
        return res.stream().filter(a -> CollectionUtils.isNotEmpty(a.getIndexCreationAdvices()))
                .collect(Collectors.toList());
    }

    /**
     * A null limit becomes 10, and the limit applies per tenant, so the merged list can hold up to
     * limit rows for each tenant before the top-10 cut.
     */
    private QueryTopSqlParam buildQueryTopSqlParam(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            Integer limit, ObTenantEntity tenantEntity) {
        return QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .startTime(startTime)
                .endTime(endTime)
                .limit(limit == null ? 10 : Long.valueOf(limit))
                .inner(false)
                .tenantId(tenantEntity.getId())
                .build();
    }

    /**
     * Same pipeline as the cluster method for a single tenant, but with no top-10 cut: every row
     * topSql returns, up to limit (10 when null), is passed to the advisor.
     */
    @Override
    public List<SqlTuningAdvice> getSqlTuningAdvicesForTenant(Long clusterId, Long tenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit) {
        QueryTopSqlParam param = QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .limit(limit == null ? 10 : Long.valueOf(limit))
                .inner(false)
                .build();
        log.info("begin to get SQL advices of cluster:{}, tenant:{}", clusterId, tenantId);
        List<SqlAuditStatSummary> top10Sql = statService.topSql(param);
        // Loaded once and shared by every worker, since all statements belong to the same tenant.
        SqlStatDataContext context = contextService.getContext(param.clusterId, param.tenantId, null);
        List<SqlTuningAdvice> res = Collections.synchronizedList(new ArrayList<>());
        log.info("begin to get SQL advices of top 10 sql:{}", top10Sql);
        // carry the caller's locale and trace id into the worker threads
        Locale locale = LocaleContextHolder.getLocale();
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> {
            top10Sql.parallelStream().forEach(sql -> {
                LocaleContextHolder.setLocale(locale);
                TraceUtils.trace(traceId);
                if (indexCreationAdvisor.needTuning(sql, sql.getSqlInfo())) {
                    res.add(mapToSqlTuningAdvice(context, sql.getSqlInfo(),
                            indexCreationAdvisor.advise(context, sql.getSqlInfo())));
                }
            });
        }).join();
        return res.stream().filter(a -> CollectionUtils.isNotEmpty(a.getIndexCreationAdvices()))
                .collect(Collectors.toList());
    }

    private SqlTuningAdvice mapToSqlTuningAdvice(SqlStatDataContext context, SqlInfo sqlInfo,
            List<SqlAdvice> sqlAdvices) {
        SqlTuningAdvice res = new SqlTuningAdvice();
        res.setType(AdviceType.INDEX_CREATION);
        res.setTenantId(context.getTenantId());
        res.setTenantName(context.getTenantName());
        res.setDbName(sqlInfo.dbName);
        res.setSqlId(sqlInfo.sqlId);
        res.setTitle(i18nService.i18n(AdviceType.INDEX_CREATION.getTitle()));
        // Each SqlAdvice is cast to IndexCreationAdvice, so this relies on the index advisor
        // returning only that subtype; any other type fails the cast.
        res.setIndexCreationAdvices(sqlAdvices.stream().map(s -> (IndexCreationAdvice) s).collect(Collectors.toList()));
        res.setDiagnosis(i18nService.i18n(AdviceType.INDEX_CREATION.getDiagnosisKey()));
        // One localized suggestion per index from its table name, lowercased locality type name
        // and column names; with two indexes the suggest text reads "first; second".
        List<String> descriptions =
                res.getIndexCreationAdvices().stream().map(idx -> i18nService.i18n(AdviceType.INDEX_CREATION
                        .getSuggestionKey(), idx.getTableName(), idx.getLocalityType().name().toLowerCase(),
                        idx.getColumnNames())).collect(
                                Collectors.toList());
        res.setSuggest(StringUtils.join(descriptions, "; "));
        res.setSqlText(sqlInfo.getStatement());
        return res;
    }
}
