/*
 * Wraps a ProgressHandler so that the DataSource tied to one named data source is closed once an
 * action for that name ends. wrap hands the original handler and a ProgressHandlerOverride to
 * DelegateUtils.autoDelegate and returns the result as a ProgressHandler. The override's endAction
 * first forwards to the original handler, then closes the DataSource if the ended action's name
 * matches the stored one.
 */
package com.veldevel.ocp.bootstrap.db;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.progress.ProgressHandler;
import com.veldevel.ocp.bootstrap.util.DelegateUtils;
import com.veldevel.ocp.bootstrap.util.SQLUtils;

import javax.sql.DataSource;

public class AutoCloseDataSourceProgressHandlerWrapper {

    public static class ProgressHandlerOverride {

        private final ProgressHandler target;
        private final String dataSourceName;
        private final DataSource dataSource;

        ProgressHandlerOverride(ProgressHandler target, String dataSourceName, DataSource dataSource) {
            this.target = target;
            this.dataSourceName = dataSourceName;
            this.dataSource = dataSource;
        }

        @SuppressWarnings("unused")
        public void endAction(String dataSourceName, Action action, Throwable e) {
            try {
                target.endAction(dataSourceName, action, e);
            } finally {
                // The stored name is the receiver, so a null name passed in simply does not match.
                if (this.dataSourceName.equals(dataSourceName)) {
                    SQLUtils.closeDataSource(dataSource);
                }
            }
        }

    }

    public static ProgressHandler wrap(ProgressHandler progressHandler, String dataSourceName, DataSource dataSource) {
        return (ProgressHandler) DelegateUtils.autoDelegate(
            ProgressHandler.class,
            progressHandler,
            new ProgressHandlerOverride(progressHandler, dataSourceName, dataSource));
    }

}
