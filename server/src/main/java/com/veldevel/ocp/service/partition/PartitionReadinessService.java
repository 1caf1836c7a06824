/*
 * Picks the metadb or monitordb JdbcTemplate by scope, reads every PARTITION_DESCRIPTION of the
 * table in the connection's current schema, and decides from those bounds. Any query failure is
 * logged and counts as not ready.
 */
package com.veldevel.ocp.service.partition;

import com.veldevel.ocp.service.partition.model.DatabaseScope;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Tells whether a table can take rows for the current time: it exists and, when it is range
 * partitioned, some partition's upper bound lies past now (MAXVALUE, or a bound in epoch seconds,
 * milliseconds or microseconds).
 */
@Slf4j
@Service
public class PartitionReadinessService {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    public boolean isReady(DatabaseScope scope, String tableName) {
        // Any scope other than Metadb, including null, uses the monitordb template.
        JdbcTemplate jdbcTemplate = scope == DatabaseScope.Metadb ? metaJdbcTemplate : monitorJdbcTemplate;
        try {
            List<String> bounds = jdbcTemplate.queryForList(
                    "SELECT PARTITION_DESCRIPTION FROM information_schema.PARTITIONS "
                            + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?",
                    String.class, tableName);
            if (bounds.isEmpty()) {
                log.info("table {} of {} does not exist", tableName, scope);
                return false;
            }
            // Rows that all have a null description, as information_schema gives for a table
            // without partitions, mean the table takes any row.
            if (bounds.stream().allMatch(b -> b == null)) {
                return true;
            }
            return bounds.stream().anyMatch(PartitionReadinessService::coversNow);
        } catch (Exception e) {
            log.warn("Failed to check partitions of {} in {}", tableName, scope, e);
            return false;
        }
    }

    private static boolean coversNow(String bound) {
        if (bound == null) {
            return false;
        }
        // Quotes are removed so a bound written as a quoted number still parses. Text that is not
        // a whole number, such as a date expression, does not count as covering now.
        String text = bound.trim().replace("'", "");
        if (text.equalsIgnoreCase("MAXVALUE")) {
            return true;
        }
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            return false;
        }
        Instant now = Instant.now();
        long seconds = now.getEpochSecond();
        // Guesses the bound's unit by its size against now in seconds, S. A millisecond bound is
        // about S*1000, above S*100 but below S*100000, so it is divided by 1000. A microsecond
        // bound, about S*1000000, exceeds S*100000 and is divided by 1000000. Anything else is
        // taken as seconds.
        long boundSeconds = value > seconds * 100_000 ? value / 1_000_000
                : value > seconds * 100 ? value / 1000 : value;
        return boundSeconds > now.truncatedTo(ChronoUnit.SECONDS).getEpochSecond();
    }
}
