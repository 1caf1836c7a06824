/*
 * Declares writes and sql-id lookups for DynamicSqlEntity; the default batch method feeds
 * fixed-size chunks to the single-list batchReplaceInto.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.DynamicSqlEntity;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public interface DynamicSqlAccess {
    default void batchReplaceInto(List<DynamicSqlEntity> entities, int batchSize) {
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        // For example, 250 entities with batchSize 100 give chunks of 100, 100 and 50; batchSize
        // must be positive, or partition throws.
        ListUtils.partition(entities, batchSize)
                .forEach(this::batchReplaceInto);
    }

    void batchReplaceInto(List<DynamicSqlEntity> entities);

    List<String> listSqlIdByStatementId(Long clusterId, String svrIp, Long svrPort, String tenantName,
            String statementId, Long startTimeUs, Long endTimeUs);

    String getAnySqlIdByStatementId(Long clusterId, String svrIp, Long svrPort, String tenantName,
            String statementId, Long startTimeUs, Long endTimeUs);
}
