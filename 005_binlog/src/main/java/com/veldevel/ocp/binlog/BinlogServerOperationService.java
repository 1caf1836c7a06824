package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

/**
 * Every call names both the target server and its primary server id.
 */
public interface BinlogServerOperationService {

    TaskInstance addBinlogServer(Long binlogServerPrimaryId, AddBinlogServerRequest request);

    TaskInstance deleteBinlogServer(Long binlogServerId, Long binlogServerPrimaryId);

    TaskInstance startBinlogServer(Long binlogServerId, Long binlogServerPrimaryId);

    TaskInstance stopBinlogServer(Long binlogServerId, Long binlogServerPrimaryId);

}
