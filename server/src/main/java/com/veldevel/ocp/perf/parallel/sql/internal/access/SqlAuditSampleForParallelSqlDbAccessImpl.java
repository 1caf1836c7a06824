/*
 * Combines parallel-SQL audit statistics from two data sources into one list per query. Each of
 * the three methods sends the same query to both DAOs, joins the non-empty results, and merges
 * rows that share a key with SqlStatMapper.accumulate. The first two methods may then keep only
 * the rows with the highest elapsed time. They differ only in the DAO call, the grouping key and
 * whether a limit is applied. The only state is the two injected DAOs, which are read and never
 * changed.
 */
package com.veldevel.ocp.perf.parallel.sql.internal.access;

import com.veldevel.ocp.perf.parallel.sql.access.SqlAuditSampleForParallelSqlAccess;
import com.veldevel.ocp.perf.parallel.sql.monitordb.dao.SqlAuditSampleForParallelSqlDao;
import com.veldevel.ocp.perf.parallel.sql.monitordb.dao.SqlAuditSampleForParallelSqlV2Dao;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatBaseEntity;
import com.veldevel.ocp.perf.sql.internal.util.SqlStatMapper;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SqlAuditSampleForParallelSqlDbAccessImpl implements SqlAuditSampleForParallelSqlAccess {

    /**
     * Results from this DAO and dao2 are added together, so a key found in both sources ends up as
     * one accumulated row.
     */
    @Autowired
    SqlAuditSampleForParallelSqlDao dao;
    @Autowired
    SqlAuditSampleForParallelSqlV2Dao dao2;

    @Override
    public List<SqlAuditRawStatEntity> groupByDbUserSqlId(QuerySqlAuditSampleGroupBy query) {

        List<SqlAuditRawStatEntity> data = new ArrayList<>();

        // Both sources get the same query object, and a null or empty result is skipped rather
        // than passed to addAll.
        List<SqlAuditRawStatEntity> list1 = dao.groupByDbUserSqlId(query);
        List<SqlAuditRawStatEntity> list2 = dao2.groupByDbUserSqlId(query);

        if (!CollectionUtils.isEmpty(list1)) {
            data.addAll(list1);
        }
        if (!CollectionUtils.isEmpty(list2)) {
            data.addAll(list2);
        }

        if (!CollectionUtils.isEmpty(data)) {
            // Rows are grouped by getSqlKey and each group is folded pairwise; for example, rows
            // for one key from each DAO become a single accumulated row. groupingBy never makes an
            // empty group, so orElse is not reached for a real group.
            data = data.stream()
                    .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getSqlKey)).values().stream()
                    .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                    .filter(Objects::nonNull).collect(Collectors.toList());
        }

        // The top-N cut applies only when the limit is positive; null, zero or negative returns
        // every merged row in the map's unspecified order. For example, elapsed times 5, 9, 3 with
        // limit 2 keep 9 and 5.
        if (query.limit != null && query.limit > 0) {
            data = data.stream()
                    .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs).reversed())
                    .limit(query.limit)
                    .collect(Collectors.toList());
        }

        return data;
    }

    @Override
    public List<SqlAuditRawStatEntity> groupByWithoutJoinSqlTextForParallelSql(
            QuerySqlAuditSampleGroupBy query) {

        List<SqlAuditRawStatEntity> entities = new ArrayList<>();

        List<SqlAuditRawStatEntity> entities1 = dao.groupByWithoutJoinSqlTextForParallelSql(query);
        List<SqlAuditRawStatEntity> entities2 = dao2.groupByWithoutJoinSqlTextForParallelSql(query);

        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        // With neither source returning rows, the empty list is returned before any grouping.
        if (CollectionUtils.isEmpty(entities)) {
            return entities;
        }

        // Rows are grouped by getUniqueSqlKey here, not getSqlKey, so rows whose sql key matches
        // but whose unique key differs stay apart.
        entities = entities.stream()
                .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getUniqueSqlKey)).values().stream()
                .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());

        if (query.limit != null && query.limit > 0) {
            entities = entities.stream()
                    .sorted(Comparator.comparing(SqlAuditStatBaseEntity::getElapsedTimeUs).reversed())
                    .limit(query.limit)
                    .collect(Collectors.toList());
        }

        return entities;
    }

    @Override
    public List<SqlAuditRawStatEntity> groupByJoinSqlTextForParallelSql(QuerySqlAuditSampleGroupBy query) {

        List<SqlAuditRawStatEntity> entities = new ArrayList<>();

        List<SqlAuditRawStatEntity> entities1 = dao.groupByJoinSqlTextForParallelSql(query);
        List<SqlAuditRawStatEntity> entities2 = dao2.groupByJoinSqlTextForParallelSql(query);

        if (!CollectionUtils.isEmpty(entities1)) {
            entities.addAll(entities1);
        }
        if (!CollectionUtils.isEmpty(entities2)) {
            entities.addAll(entities2);
        }

        if (CollectionUtils.isEmpty(entities)) {
            return entities;
        }

        // No limit is applied, so one row is returned per distinct sql key, in the unspecified
        // order of the grouping map.
        return entities.stream()
                .collect(Collectors.groupingBy(SqlAuditRawStatEntity::getSqlKey)).values().stream()
                .map(list -> list.stream().reduce(SqlStatMapper::accumulate).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

}
