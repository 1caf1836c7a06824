/*
 * JdbcTemplate repository for per-snapshot memory rows in ob_hist_memory, always going through the
 * monitorJdbcTemplate bean. The finder expands QUERY_SQL with one placeholder per snapshot id and
 * maps rows onto entities by property name. saveAll binds entities in INSERT_SQL column order as
 * one batch and returns the count derived by JdbcTemplateUtils.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.core.util.JdbcTemplateUtils;
import com.veldevel.ocp.perf.awr.entity.ObHistMemoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ObHistMemoryRepository {
    private static final String INSERT_SQL = "INSERT INTO ob_hist_memory"
        + "(ob_cluster_id, cluster_name, snapshot_id, "
        + "ob_tenant_id, ip, end_interval_time, "
        + "context, item_count, hold_byte, used_byte) "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The %s is replaced only by a run of ? marks, so snapshot ids are still bound as parameters
     * and never spliced into the SQL text.
     */
    private static final String QUERY_SQL = "SELECT ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, "
        + "end_interval_time, context, item_count, hold_byte, used_byte FROM ob_hist_memory "
        + "WHERE ob_cluster_id=? AND cluster_name=? AND snapshot_id IN (%s)";

    /**
     * The qualifier picks the JdbcTemplate bean registered under this name. Spring injects it into
     * the field after construction.
     */
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    public List<ObHistMemoryEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds) {
        // Returning early avoids building IN (). A null list throws NullPointerException here.
        if (snapshotIds.isEmpty()) {
            return new ArrayList<>();
        }
        // one placeholder per snapshot id
        String placeholders = String.join(",", Collections.nCopies(snapshotIds.size(), "?"));
        // Arguments follow placeholder order: cluster id, cluster name, then every snapshot id.
        // For ids [7, 9] the SQL ends IN (?,?) and the args are [obClusterId, clusterName, 7, 9].
        List<Object> args = new ArrayList<>(snapshotIds.size() + 2);
        args.add(obClusterId);
        args.add(clusterName);
        args.addAll(snapshotIds);

        return monitorJdbcTemplate.query(String.format(QUERY_SQL, placeholders),
            new BeanPropertyRowMapper<>(ObHistMemoryEntity.class),
            args.toArray());
    }

    /**
     * No SQL types are passed, unlike the hour cache repository, so JdbcTemplate binds each value
     * without an explicit type.
     */
    public int saveAll(List<ObHistMemoryEntity> entities) {
        List<Object[]> batchArgs = new ArrayList<>(entities.size());
        for (ObHistMemoryEntity e : entities) {
            batchArgs.add(new Object[] {
                e.getObClusterId(),
                e.getClusterName(),
                e.getSnapshotId(),
                e.getObTenantId(),
                e.getIp(),
                e.getEndIntervalTime(),
                e.getContext(),
                e.getItemCount(),
                e.getHoldByte(),
                e.getUsedByte()
            });
        }

        // Sends all rows as one JDBC batch through the monitor template.
        return JdbcTemplateUtils.batchInsertAffectRows(monitorJdbcTemplate.batchUpdate(INSERT_SQL, batchArgs));
    }

}
