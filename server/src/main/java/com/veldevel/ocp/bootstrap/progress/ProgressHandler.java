package com.veldevel.ocp.bootstrap.progress;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.DataConfig;

/**
 * Told by DbInitializer how the initialization of a data source goes.
 */
public interface ProgressHandler {

    void beginAction(String dataSourceName, Action action);

    void definitionApplied(String dataSourceName, DataConfig.Definition definition);

    /**
     * @param e the failure, null when the action succeeded
     */
    void endAction(String dataSourceName, Action action, Throwable e);
}
