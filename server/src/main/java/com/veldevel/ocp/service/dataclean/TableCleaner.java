/*
 * Periodically purges metadb rows through the metadb JdbcTemplate, running one DELETE per cleaning
 * definition bean. It runs on a fixed delay that defaults to 3600 seconds, with the first run 300
 * seconds after start, and logs how many rows each table lost.
 */
package com.veldevel.ocp.service.dataclean;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Deletes the rows every {@link TableCleaningDefinition} bean names, lower priority first, so a
 * definition may rely on what an earlier one removed (e.g. details whose summary is gone).
 */
@Slf4j
@Component
public class TableCleaner {

    /**
     * Defaults to an empty list, so clean() does nothing when no definition beans exist.
     */
    @Autowired(required = false)
    private List<TableCleaningDefinition> definitions = List.of();

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Scheduled(fixedDelayString = "${ocp.table-cleaning.interval-seconds:3600}", initialDelay = 300,
            timeUnit = TimeUnit.SECONDS)
    public void clean() {
        // Each definition runs in its own try, so a failed DELETE is logged and later ones still
        // run; equal priorities keep injection order because sorting an ordered stream is stable.
        definitions.stream().sorted(Comparator.comparingInt(TableCleaningDefinition::getPriority)).forEach(d -> {
            try {
                // Table name and condition are spliced into the SQL text as given; for example,
                // table t with condition "id < 5" gives DELETE FROM t WHERE id < 5.
                int deleted = metaJdbcTemplate.update(
                        "DELETE FROM " + d.getTableName() + " WHERE " + d.getCondition());
                log.info("Cleaned table {}, deleted {} rows", d.getTableName(), deleted);
            } catch (Exception e) {
                log.warn("Failed to clean table {}", d.getTableName(), e);
            }
        });
    }
}
