/*
 * Plain JdbcTemplate repository for hourly cache rows in ob_hist_hour_cache, scoped by cluster id
 * and a cache type enum stored under its name. saveAll batch-inserts entities. The finder reads
 * back the rows of one exact cache time. The delete clears every row of one type for a cluster.
 * The class has no Spring stereotype, so its creator must supply the JdbcTemplate.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.core.util.JdbcTemplateUtils;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;

import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@Slf4j
public class ObHistHourCacheRepository {
    private static final String INSERT_SQL = "INSERT INTO ob_hist_hour_cache(cache_type, cluster_id, ob_tenant_id, "
        + "cache_time, name, value) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * The value column is wrapped in backticks so it is read as a column name.
     * BeanPropertyRowMapper maps snake_case columns such as cache_time onto the matching camelCase
     * properties.
     */
    private static final String QUERY_SQL = "SELECT cache_type, cluster_id, ob_tenant_id, cache_time, name, `value`, "
        + "create_time FROM ob_hist_hour_cache WHERE cluster_Id=? AND cache_type=? AND cache_time=?";

    private static final String DELETE_SQL = "DELETE FROM ob_hist_hour_cache WHERE cluster_id=? AND cache_type=?";

    private final JdbcTemplate jdbcTemplate;

    public ObHistHourCacheRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Logs the batch size, binds each entity positionally, and returns the affected-row figure
     * that JdbcTemplateUtils derives from the batch's per-statement counts.
     */
    public int saveAll(List<ObHistHourCacheEntity> obHistHourCacheEntities) {
        log.info("Save all ob hist hour cache entities, count {}", obHistHourCacheEntities.size());

        // Holds one SQL type per placeholder, in INSERT_SQL column order. The cache type goes as
        // VARCHAR because it is written through name(). The value column is sent as LONGNVARCHAR.
        int[] argTypes = new int[]{Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.TIMESTAMP_WITH_TIMEZONE, Types.VARCHAR,
            Types.LONGNVARCHAR};
        List<Object[]> batchArgs = new ArrayList<>(obHistHourCacheEntities.size());
        for (ObHistHourCacheEntity e : obHistHourCacheEntities) {
            // The order here must match both INSERT_SQL and argTypes. A null cache type throws
            // NullPointerException on name().
            batchArgs.add(new Object[]{
                e.getCacheType().name(),
                e.getClusterId(),
                e.getObTenantId(),
                e.getCacheTime(),
                e.getName(),
                e.getValue()
            });
        }

        return JdbcTemplateUtils.batchInsertAffectRows(jdbcTemplate.batchUpdate(INSERT_SQL, batchArgs, argTypes));
    }

    /**
     * cache_time is compared by equality, not by range. Rows are found only when cacheTime equals
     * the stored timestamp.
     */
    public List<ObHistHourCacheEntity> findByClusterIdAndCacheTypeAndCacheTime(Long clusterId,
        ObHistHourCacheEntity.HourCacheType type, OffsetDateTime cacheTime) {

        return jdbcTemplate.query(QUERY_SQL,
            new BeanPropertyRowMapper<>(ObHistHourCacheEntity.class),
            clusterId,
            type.name(),
            cacheTime);
    }

    /**
     * Removes the rows for every cache time of this cluster and type, not just one hour. Returns
     * the number of rows deleted.
     */
    public int deleteByClusterIdAndCacheType(Long clusterId, ObHistHourCacheEntity.HourCacheType type) {
        log.info("Delete by clusterId and cacheType, clusterId {}, cacheType {}", clusterId, type.name());
        return jdbcTemplate.update(DELETE_SQL, clusterId, type.name());
    }
}
