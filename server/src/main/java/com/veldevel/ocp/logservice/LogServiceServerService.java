/*
 * Declares batch add, delete, start, stop and restart of log service servers within one cluster.
 * Each method takes the cluster id and a param object for its operation, and returns a
 * TaskInstance. Callers therefore get a task handle for the work rather than its direct result.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.logservice.param.AddLogServiceServerParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceServerParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.StartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.StopLogServiceServerParam;

public interface LogServiceServerService {
    TaskInstance batchAddServer(Long clusterId, AddLogServiceServerParam param);

    TaskInstance batchDeleteServer(Long clusterId, DeleteLogServiceServerParam param);

    TaskInstance batchStartServer(Long clusterId, StartLogServiceServerParam param);

    TaskInstance batchStopServer(Long clusterId, StopLogServiceServerParam param);

    TaskInstance batchRestartServer(Long clusterId, RestartLogServiceServerParam param);

}
