/*
 * Pushes a list of parameters to every binlog instance of a tenant's binlog service. run resolves
 * the tenant's service and lists its instances. It parses "key|value" strings from the context
 * into modify requests, then applies every request to every instance. Failures are collected per
 * instance name rather than stopping at the first one. Only after all instances have been tried
 * does any failure fail the task, reporting the failed instance names. An empty instance list
 * succeeds without any calls. Rollback only logs.
 */
package com.veldevel.ocp.binlog.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_INSTANCE_PARAMETERS;
import static com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID;
import static com.veldevel.ocp.core.util.ContextUtils.getContextList;
import static com.veldevel.ocp.core.util.ContextUtils.getContextLongValue;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.BinlogInstanceParameterService;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SetBinlogInstanceParameterTask implements Subtask {

    @Override
    public String getName() {
        return "Set binlog instance parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = getContextLongValue(ctx, BINLOG_CLUSTER_ID);
        Long tenantId = getContextLongValue(ctx, TENANT_ID);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // The returned entity is used without a null check; its id selects which instances are
        // listed.
        ObTenantBinlogServiceEntity binlogServiceEntity = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        List<BinlogInstanceEntity> binlogInstances =
            binlogDaoManager.listBinlogInstancesByServiceId(binlogServiceEntity.getId());

        BinlogInstanceParameterService binlogInstanceParameterService =
            BeanUtils.getBean(BinlogInstanceParameterService.class);
        // All strings are parsed before any instance is touched, so a malformed entry fails the
        // task with nothing changed.
        List<ModifyBinlogClusterParameterRequest> modifyParamRequests = convertStringToParamRequest(
            getContextList(ctx, BINLOG_INSTANCE_PARAMETERS));
        Map<String, List<ModifyBinlogClusterParameterRequest>> failedMap = new HashMap<>();
        for (BinlogInstanceEntity instance : binlogInstances) {
            String instanceName = instance.getInstanceName();
            // A fresh list is created per instance, and only non-empty lists enter failedMap. Its
            // key set is therefore exactly the set of instances with at least one failed
            // parameter.
            List<ModifyBinlogClusterParameterRequest> failedList = new ArrayList<>();
            modifyParamRequests.forEach(request -> {
                // Catching per request lets the remaining parameters and instances still be tried.
                // For example, with 2 instances and 3 parameters, all 6 calls run even if the
                // first one throws.
                try {
                    binlogInstanceParameterService.modifyBinlogInstanceParameter(binlogClusterId, instanceName,
                        request);
                    log.info("Success set binlog instance={} parameter, key={}, value={}", instanceName,
                        request.getName(), request.getValue());
                } catch (Exception ex) {
                    log.info("Exception occurs when set binlog instance={} parameter, key={}, value={}", instanceName,
                        request.getName(), request.getValue(), ex);
                    failedList.add(request);
                }
            });
            if (!failedList.isEmpty()) {
                failedMap.put(instanceName, failedList);
            }
        }

        if (failedMap.isEmpty()) {
            log.info("Success to set binlog instance parameter.");
        } else {
            log.info("Set binlog instance parameter failed, details: {}", failedMap);
        }
        // The condition checked is that failedMap is empty. The failed instance names are passed
        // as the error's arguments, while the full per-parameter details were only logged above.
        unExpected(failedMap.isEmpty(), ErrorCodes.BINLOG_INSTANCE_FAILED_SET_PARAMETER, failedMap.keySet());

        return ctx;
    }

    // Each parameter is given as "key|value"
    private List<ModifyBinlogClusterParameterRequest> convertStringToParamRequest(List<String> parameters) {
        List<ModifyBinlogClusterParameterRequest> requestList = new ArrayList<>();
        for (String param : parameters) {
            // The pipe is escaped because split takes a regex. "a|b" gives [a, b] and is accepted.
            // "a" and "a|b|c" give lengths 1 and 3 and are rejected. "a|" also gives length 1
            // because split drops trailing empty strings. "|b" gives ["", "b"] and is accepted
            // with an empty key.
            String[] split = param.split("\\|");
            Validate.isTrue(split.length == 2);
            String key = split[0];
            String value = split[1];
            ModifyBinlogClusterParameterRequest request = ModifyBinlogClusterParameterRequest.builder()
                .name(key)
                .value(value)
                .build();
            requestList.add(request);
        }
        return requestList;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
