/*
 * Starts a binlog server and blocks until it reports started, and its rollback stops the server
 * again. The deploy call takes a schema-initialization flag from the overridable initSchema hook,
 * and retry simply repeats the whole run.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeployBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Deploy binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        try {
            Long binlogServerId = ContextUtils.getBinlogServerId(c);
            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            log.info("start binlog server...");
            // Deployment is followed by an explicit wait, so the subtask succeeds only after the
            // start wait returns.
            binlogOperationManager.deployBinlogServer(binlogServerId, initSchema());
            log.info("wait binlog server started...");
            binlogOperationManager.waitBinlogServerStarted(binlogServerId);

            return c;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Flag passed to deployBinlogServer. It is true here and overridden to false by
     * DeployBinlogServerWithoutInitSchemaTask.
     */
    protected boolean initSchema() {
        return true;
    }

    @Override
    public Context retry(Context c) {
        // Retry repeats both the deploy and the wait, with the same schema flag.
        return run(c);
    }

    @Override
    public Context rollback(Context c) {
        try {
            Long binlogServerId = ContextUtils.getBinlogServerId(c);
            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            // If the process is not running there is nothing to stop, so rollback returns early
            // instead of issuing a stop.
            if (!binlogOperationManager.binlogServerProcessExists(binlogServerId)) {
                log.info("logproxy process is not exist, will do nothing when rollback.");
                return c;
            }

            log.info("stop binlog server...");
            // The stop is followed by a wait, so rollback completes only after the stop wait
            // returns.
            binlogOperationManager.stopBinlogServer(binlogServerId);
            log.info("wait binlog server stopped...");
            binlogOperationManager.waitBinlogServerStopped(binlogServerId);
            return c;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public void cancel() {
    }
}
