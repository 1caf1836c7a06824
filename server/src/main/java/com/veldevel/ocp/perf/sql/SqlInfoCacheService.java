/*
 * get checks a Caffeine cache by the entity's UniqueSqlKey and, on a miss, calls
 * SqlTextService.getAny. The values are wrapped in Optional because getIfPresent uses null to mean
 * "absent".
 */
package com.veldevel.ocp.perf.sql;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SqlTextService.getAny cached per SQL (cluster, tenant, database, sql id) for ten minutes; a SQL
 * without text is looked up again on the next call.
 */
@Service
public class SqlInfoCacheService {

    @Autowired
    private SqlTextService sqlTextService;

    /**
     * At most 10000 keys are held, and beyond that size-based eviction drops entries. Each entry
     * expires ten minutes after it was written, and reads do not extend that time.
     */
    private final Cache<SqlAuditRawStatEntity.UniqueSqlKey, Optional<SqlInfo>> cache = Caffeine.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(Duration.ofMinutes(10))
            .build();

    public SqlInfo get(SqlAuditRawStatEntity entity) {
        SqlAuditRawStatEntity.UniqueSqlKey key = entity.getUniqueSqlKey();
        Optional<SqlInfo> cached = cache.getIfPresent(key);
        // A non-null Optional means a cached entry. orElse unwraps it, turning an empty Optional
        // into null.
        if (cached != null) {
            return cached.orElse(null);
        }
        SqlInfo info = sqlTextService.getAny(entity);
        // Only found texts are stored, so a SQL without text reaches getAny again on every call.
        // The lookup and the put are separate steps, so concurrent misses for one key can each
        // call getAny.
        if (info != null) {
            cache.put(key, Optional.of(info));
        }
        return info;
    }
}
