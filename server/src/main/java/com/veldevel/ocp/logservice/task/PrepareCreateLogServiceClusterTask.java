/*
 * Marks the start of creating a log service cluster and undoes that creation on rollback. run only
 * logs the cluster id. rollback acts only when ContextUtils.isRollback is true. It first releases
 * each host in HOST_IDS from its LOG_SERVICE reservation, then deletes the cluster's stored
 * information through LogServiceClusterServiceImpl. The service name used for release is rebuilt
 * from the context's cluster name and the stored cluster's inner id.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceClusterServiceImpl;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateLogServiceClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare create log service cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context c) {
        log.info("Prepare create log service cluster, clusterId={}", c.getLong(ContextKey.LOG_SERVICE_CLUSTER_ID));
        return c;
    }

    @Override
    public Context rollback(Context c) {
        if (ContextUtils.isRollback(c)) {
            // Hosts are released before the metadata is deleted because buildServiceName loads the
            // cluster record to read its inner cluster id, and reading it after deleteClusterInfo
            // could find no record.
            unregisterHost(c);
            deleteLogService(c);
        }
        return c;
    }

    private void unregisterHost(Context c) {
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        String serviceName = buildServiceName(c);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        log.info("Unregister log service host start, hostIds={}, serviceName={}", hostIds, serviceName);
        for (long hostId : hostIds) {
            // 根据serviceName和type删除
            hostServiceManager.unReserveHost(hostId, HostServiceType.LOG_SERVICE, serviceName);
            log.info("Unreserved log service host, hostId={}, serviceName={}", hostId, serviceName);
        }
        log.info("Unregister log service host done, hostIds={}, serviceName={}", hostIds, serviceName);
    }

    private void deleteLogService(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        log.info("Rollback prepare create log service cluster, delete meta, clusterId={}", clusterId);
        LogServiceClusterServiceImpl service = BeanUtils.getBean(LogServiceClusterServiceImpl.class);
        service.deleteClusterInfo(clusterId);
    }

    private String buildServiceName(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        String logServiceName = ContextUtils.getContextValue(c, ContextKey.LOG_SERVICE_CLUSTER_NAME);
        LogServiceClusterEntity cluster = Beans.logServiceDaoManager().nullSafeGet(clusterId);
        // For example, cluster name "ls1" with inner cluster id 7 gives the service name "ls1:7".
        return logServiceName + ":" + cluster.getInnerClusterId();
    }

    @Override
    public void cancel() {

    }
}
