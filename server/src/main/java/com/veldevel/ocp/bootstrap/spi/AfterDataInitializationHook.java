package com.veldevel.ocp.bootstrap.spi;

import com.veldevel.ocp.bootstrap.core.Action;

/**
 * Runs after the bootstrap initialized a data source (the meta database under DataSourceName.SPRING, then the
 * monitor database), in ascending order(). Found through
 * META-INF/services/com.veldevel.ocp.bootstrap.spi.AfterDataInitializationHook.
 */
public interface AfterDataInitializationHook {

    void initialized(Action action, String dataSourceName);

    /**
     * Whether the hook also runs when the action was SKIP.
     */
    default boolean runOnSkip() {
        return false;
    }

    default int order() {
        return 0;
    }
}
