/*
 * Deletes the stored record of one binlog server, whose id is resolved from the context by the
 * binlog-server helper. The DAO call takes a list, so the single id is wrapped as a one-element
 * list. Rollback does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteBinlogServerInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete binlog server info";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // The singleton list is immutable and holds exactly one id, so only this server's record
        // is targeted.
        binlogDaoManager.deleteServersById(Collections.singletonList(binlogServerId));
        log.info("Delete binlog servers info done, binlogServerId={}", binlogServerId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // ignored
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
