package com.veldevel.ocp.service.common;

import javax.sql.DataSource;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Named id sequences kept in the metadb table {@code sequence} (row created at the first use, starting at 1).
 * Each value is taken in its own transaction under a row lock, so values are unique across threads and nodes.
 */
@Service
@DependsOnDatabaseInitialization
public class SequenceService {

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;

    public SequenceService(DataSource dataSource, PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** The next value of the named sequence. */
    public Long nextVal(String name) {
        return transactionTemplate.execute(status -> {
            jdbcTemplate.update("INSERT IGNORE INTO sequence (name, value) VALUES (?, 0)", name);
            Long current = jdbcTemplate.queryForObject("SELECT value FROM sequence WHERE name = ? FOR UPDATE",
                    Long.class, name);
            long next = current + 1;
            jdbcTemplate.update("UPDATE sequence SET value = ? WHERE name = ?", next, name);
            return next;
        });
    }
}
