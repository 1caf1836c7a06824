/*
 * Declares zone operations on a log service cluster, each returning a TaskInstance. Adding takes a
 * list of zone params, while delete, start, stop and restart each name one zone.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.logservice.param.AddLogServiceZoneParam;

import java.util.List;

public interface LogServiceZoneService {
    TaskInstance addZone(Long clusterId, List<AddLogServiceZoneParam> param);

    TaskInstance deleteZone(Long clusterId, String zoneName);

    TaskInstance startZone(Long clusterId, String zoneName);

    TaskInstance stopZone(Long clusterId, String zoneName);

    TaskInstance restartZone(Long clusterId, String zoneName);
}
