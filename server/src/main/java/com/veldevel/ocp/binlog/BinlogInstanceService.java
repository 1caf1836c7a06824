/*
 * Declares instance-level binlog operations. Instances can be looked up by cluster, by id list, or
 * by the OB or OBProxy cluster they serve. Start, stop, restart, switch-master and add return a
 * task-engine TaskInstance, while throttle, dump and delete calls return no task.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

/**
 * Instances are addressed by binlog cluster id plus instance name.
 */
public interface BinlogInstanceService {

    List<BinlogInstance> listBinlogInstances(Long binlogClusterId);

    BinlogInstance getBinlogInstance(Long binlogClusterId, String instanceName);

    /**
     * Looks up by instance ids alone, without a binlog cluster id.
     */
    List<BinlogInstance> listBinlogInstancesByIds(List<Long> ids);

    /**
     * This is a reverse lookup from an OB cluster id to the binlog instances tied to it.
     */
    List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId);

    List<BinlogInstance> listBinlogInstancesByObproxyClusterId(Long obproxyClusterId);

    TaskInstance startBinlogInstance(Long binlogClusterId, String instanceName);

    TaskInstance stopBinlogInstance(Long binlogClusterId, String instanceName);

    TaskInstance restartBinlogInstance(Long binlogClusterId, String instanceName);

    /**
     * Throttle settings are written from the request here and read back through
     * getBinlogInstanceThrottle, and neither call returns a task.
     */
    void configureBinlogInstanceThrottle(Long binlogClusterId, String instanceName,
                                         BinlogInstanceThrottleRequest request);

    BinlogInstanceThrottle getBinlogInstanceThrottle(Long binlogClusterId, String instanceName);

    List<BinlogInstanceDump> listBinlogInstanceDumps(Long binlogClusterId, String instanceName);

    /**
     * The ip selects which of the named instance's dumps to close.
     */
    void closeBinlogInstanceDump(Long binlogClusterId, String instanceName, String ip);

    void deleteBinlogInstance(Long binlogClusterId, String instanceName);

    /**
     * Promotes the named instance within the binlog cluster; force is only passed on to the switch
     * master tasks, which decide its effect.
     */
    TaskInstance switchMasterBinlogInstance(Long binlogClusterId, String instanceName,
                                            boolean force);

    /**
     * Adding returns a task, unlike deleteBinlogInstance, which returns nothing.
     */
    TaskInstance addBinlogInstances(Long binlogClusterId, AddBinlogInstanceRequest request);

}
