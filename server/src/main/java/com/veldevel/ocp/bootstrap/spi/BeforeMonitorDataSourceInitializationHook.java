package com.veldevel.ocp.bootstrap.spi;

import com.veldevel.ocp.bootstrap.core.Action;

/**
 * Runs after the meta database is initialized and before the monitor database is, with the action the monitor
 * database is about to get and its data source name. Found through
 * META-INF/services/com.veldevel.ocp.bootstrap.spi.BeforeMonitorDataSourceInitializationHook.
 */
public interface BeforeMonitorDataSourceInitializationHook {

    void beforeInitialized(Action action, String dataSourceName);
}
