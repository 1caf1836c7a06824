package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

/**
 * Every call names the binlog cluster; server-level calls also name the target binlog server id.
 */
public interface BinlogServerOperationService {

    TaskInstance addBinlogServer(Long binlogClusterId, AddBinlogServerRequest request);

    TaskInstance deleteBinlogServer(Long binlogClusterId, Long binlogServerId);

    TaskInstance startBinlogServer(Long binlogClusterId, Long binlogServerId);

    TaskInstance stopBinlogServer(Long binlogClusterId, Long binlogServerId);

}
