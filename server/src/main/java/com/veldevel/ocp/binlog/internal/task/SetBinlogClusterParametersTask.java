/*
 * Applies requested startup parameters to a binlog cluster. run reads the cluster id and a JSON
 * array of name/value entries from the context. It decodes the array and hands each pair, one at a
 * time, to the cluster parameter service. A missing or empty JSON string turns the task into a
 * no-op. Rollback and cancel do nothing, so parameters applied before a failure stay set.
 */
package com.veldevel.ocp.binlog.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_STARTUP_PARAMETERS;
import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.binlog.internal.BinlogClusterParameterService;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest.BinlogClusterStartupParameter;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetBinlogClusterParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Set binlog cluster parameters";
    }

    @Override
    public int getDefaultTimeout() {
        // 10 minutes converted to seconds gives 600.
        return (int) TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(BINLOG_CLUSTER_ID);
        String startupParametersJson = c.get(BINLOG_CLUSTER_STARTUP_PARAMETERS);
        // An absent or empty value means no parameters were requested. Returning the context
        // unchanged lets the rest of the flow continue.
        if (StringUtils.isEmpty(startupParametersJson)) {
            log.info("Do not have binlog_cluster_startup_parameters in context, no need set params.");
            return c;
        }

        List<BinlogClusterStartupParameter> startupParameters = JsonUtils.fromJsonList(startupParametersJson,
            BinlogClusterStartupParameter.class);
        BinlogClusterParameterService binlogClusterParameterService =
            getBean(BinlogClusterParameterService.class);
        // Parameters are applied in list order. If any call throws, the loop stops and the task
        // fails, leaving the earlier parameters already applied.
        for (BinlogClusterStartupParameter p : startupParameters) {
            binlogClusterParameterService.modifyBinlogClusterParameter(binlogClusterId, p.getName(), p.getValue());
        }
        log.info("set binlog cluster parameters success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }
}
