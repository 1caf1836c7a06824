/*
 * Lists every binlog instance in the cluster through a BinlogOperator and stores their names under
 * BINLOG_INSTANCE_NAMES. PrepareUpgradeBinlogClusterTask's rollback reads that list. Any failure
 * is turned into a single BINLOG_INSTANCE_NAME_NOT_RECORD error, rollback has nothing to undo, and
 * disregardable() returns true.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordBinlogInstanceNameTask implements Subtask {

    @Override
    public String getName() {
        return "Record binlog instance name";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        try {
            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
            BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
            // Only the names are kept, in listing order; a cluster with no instances stores an
            // empty list.
            List<String> allInstanceNames = operator.listAllInstances().stream().map(BinlogInstance::getName)
                    .collect(Collectors.toList());
            ctx.putList(ContextKey.BINLOG_INSTANCE_NAMES, allInstanceNames);
            log.info("Success to put binlog instances names of cluster to context: {}", allInstanceNames);
        } catch (Exception e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_NAME_NOT_RECORD);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // run only writes the context, so there is nothing here to undo.
        log.info("Need no nothing when rollback");
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean disregardable() {
        return true;
    }
}
