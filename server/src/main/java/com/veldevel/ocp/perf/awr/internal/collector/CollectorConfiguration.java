/*
 * Registers the hour cache repository as a Spring bean built on the JdbcTemplate qualified as
 * monitorJdbcTemplate. The collectors' hourly snapshots are therefore read and written through
 * that template.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class CollectorConfiguration {

    @Bean
    public ObHistHourCacheRepository obHistHourCacheRepository(
        @Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        return new ObHistHourCacheRepository(monitorJdbcTemplate);
    }
}
