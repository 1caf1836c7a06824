/*
 * Resolves the service from the context, then releases each host in turn through
 * HostServiceManager. Rollback does nothing, so a host released before a later one fails stays
 * released.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Releases the hosts (HOST_IDS, else HOST_ID) from the service named by SERVICE_TYPE and SERVICE_NAME.
 */
@Slf4j
public class UnReserveHostTask implements Subtask {

    @Override
    public String getName() {
        return "Unreserve host";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        HostServiceType serviceType = HostServiceType.valueOf(ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE));
        String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        for (Long hostId : hostIds(ctx)) {
            hostServiceManager.unReserveHost(hostId, serviceType, serviceName);
            log.info("released host {} from {} {}", hostId, serviceType, serviceName);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {

        return ctx;
    }

    @Override
    public void cancel() {}

    private static List<Long> hostIds(Context ctx) {
        // HOST_IDS holds ids as strings. A missing or empty list falls back to the single HOST_ID,
        // so the step serves both one-host and many-host flows.
        List<String> ids = ctx.getList(ContextKey.HOST_IDS);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.singletonList(ContextUtils.getHostId(ctx));
        }
        // Each entry is parsed with Long.valueOf, so ["4", "9"] gives hosts 4 and 9. A non-numeric
        // entry throws before any host is released.
        return ids.stream().map(Long::valueOf).collect(Collectors.toList());
    }
}
