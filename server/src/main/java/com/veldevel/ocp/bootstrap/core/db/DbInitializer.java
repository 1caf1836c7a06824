/*
 * Opens one connection, retrying while the database is not reachable yet, and runs each
 * definition's SQL script through Spring's ScriptUtils in list order. The work is bracketed by
 * beginAction and endAction on the ProgressHandler, with definitionApplied reported in between for
 * each script. The filter decides per definition whether it runs; Bootstrap uses it to leave out
 * scripts already applied with their current content.
 */
package com.veldevel.ocp.bootstrap.core.db;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.DataConfig;
import com.veldevel.ocp.bootstrap.progress.ProgressHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import javax.sql.DataSource;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Applies the definitions of a DataConfig to one data source and reports to a ProgressHandler.
 */
@Slf4j
public class DbInitializer {

    /**
     * With 10 attempts 3 s apart, a database that never answers is given up after 27 s of sleeping
     * plus the time each failed connection attempt takes.
     */
    static final int CONNECT_ATTEMPTS = 10;
    static final long CONNECT_DELAY_MILLIS = 3000;

    private final String dataSourceName;
    private final DataSource dataSource;
    private final ProgressHandler progressHandler;

    /**
     * Takes a definition's type and name; definitions it rejects are not applied.
     */
    @Setter
    private BiPredicate<String, String> filter = (type, name) -> true;

    /**
     * When false, a database that does not accept connections yet (e.g. a monitor tenant just created) is
     * retried CONNECT_ATTEMPTS times, CONNECT_DELAY_MILLIS apart; when true the first failure ends the action.
     */
    @Setter
    private boolean skipDelay;

    public DbInitializer(String dataSourceName, DataSource dataSource, ProgressHandler progressHandler) {
        this.dataSourceName = dataSourceName;
        this.dataSource = dataSource;
        this.progressHandler = progressHandler;
    }

    /**
     * SKIP applies nothing; INSTALL and UPGRADE apply every definition the filter lets through.
     */
    public void initialize(Action action, DataConfig dataConfig) {
        // beginAction comes before any connection attempt and endAction runs in finally, so each
        // begin is paired with an end, for SKIP and on failure alike.
        progressHandler.beginAction(dataSourceName, action);
        // endAction receives null only when no exception escaped the work.
        Throwable failure = null;
        try {
            if (action != Action.SKIP) {
                // One connection serves every script and is closed after the last one or at the
                // first failure.
                try (Connection connection = connect()) {
                    for (DataConfig.Definition definition : dataConfig.getDefinitions()) {
                        if (!filter.test(definition.getType(), definition.getName())) {
                            log.debug("{}: {} {} skipped", dataSourceName, definition.getType(), definition.getName());
                            continue;
                        }
                        log.info("{}: apply {} {}", dataSourceName, definition.getType(), definition.getName());
                        // ScriptUtils splits the content into statements on semicolons and runs
                        // them one by one; the definition name serves as the resource description
                        // in its error messages.
                        ScriptUtils.executeSqlScript(connection, new EncodedResource(
                            new ByteArrayResource(definition.getContent().getBytes(StandardCharsets.UTF_8),
                                definition.getName()), StandardCharsets.UTF_8));
                        // Reported only after the whole script ran, so a script that fails partway
                        // is not reported as applied.
                        progressHandler.definitionApplied(dataSourceName, definition);
                    }
                }
            }
        } catch (SQLException e) {
            failure = e;
            // SQLException from connecting or closing is wrapped so callers see only unchecked
            // exceptions; ScriptUtils failures are already unchecked and pass through the next
            // branch.
            throw new IllegalStateException("initialize " + dataSourceName + " failed", e);
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } finally {
            progressHandler.endAction(dataSourceName, action, failure);
        }
    }

    /**
     * Returns on the first successful getConnection; the loop continues only through the catch
     * block.
     */
    private Connection connect() throws SQLException {
        for (int attempt = 1; ; attempt++) {
            try {
                return dataSource.getConnection();
            } catch (SQLException | RuntimeException e) {
                // attempt counts failed tries, so with skipDelay false the tenth failure is
                // rethrown and the log shows retry 1 of 9 through 9 of 9.
                if (skipDelay || attempt >= CONNECT_ATTEMPTS) {
                    throw e;
                }
                log.warn("{}: not reachable yet ({}), retry {} of {}", dataSourceName, e.getMessage(), attempt,
                    CONNECT_ATTEMPTS - 1);
                try {
                    Thread.sleep(CONNECT_DELAY_MILLIS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up with the last connection error
                    // instead of waiting further.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
