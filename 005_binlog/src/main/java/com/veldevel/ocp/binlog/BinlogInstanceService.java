package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

/**
 * Instances are addressed by binlog server id plus a string instance id.
 */
public interface BinlogInstanceService {

    List<BinlogInstance> listBinlogInstances(Long binlogServerId);

    BinlogInstance getBinlogInstance(Long binlogServerId, String instanceId);

    List<BinlogInstance> listBinlogInstancesByIds(List<Long> ids);

    List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId);

    List<BinlogInstance> listBinlogInstancesByObproxyClusterId(Long obproxyClusterId);

    TaskInstance startBinlogInstance(Long binlogServerId, String instanceId);

    TaskInstance stopBinlogInstance(Long binlogServerId, String instanceId);

    TaskInstance restartBinlogInstance(Long binlogServerId, String instanceId);

    /**
     * Applied directly with no task, unlike start, stop and restart.
     */
    void configureBinlogInstanceThrottle(Long binlogServerId, String instanceId,
                                         BinlogInstanceThrottleRequest request);

    BinlogInstanceThrottle getBinlogInstanceThrottle(Long binlogServerId, String instanceId);

    List<BinlogInstanceDump> listBinlogInstanceDumps(Long binlogServerId, String instanceId);

    /**
     * The dump to close is picked by its ip within the instance.
     */
    void closeBinlogInstanceDump(Long binlogServerId, String instanceId, String ip);

    void deleteBinlogInstance(Long id, String instanceId);

    /**
     * Takes the primary server id, and ignoreException decides whether errors stop the switch.
     */
    TaskInstance switchMasterBinlogInstance(Long binlogServerPrimaryId, String newPrimaryInstanceId,
                                            boolean ignoreException);

    /**
     * Adding returns a task, while deleting returns nothing.
     */
    TaskInstance addBinlogInstances(Long binlogServerId, AddBinlogInstanceRequest request);

}
