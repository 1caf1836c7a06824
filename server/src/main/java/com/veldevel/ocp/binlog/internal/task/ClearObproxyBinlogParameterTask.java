/*
 * Removes the tenant-level binlog_service_ip parameter from every server of one obproxy cluster.
 * The cluster id comes from the task context's parallel value. The OB cluster and tenant names
 * come from the TENANT_ID entry, and together they form the query sent to each server's operator.
 * A server that throws is recorded and skipped, so the remaining servers are still cleared. The
 * collected IPs feed one check after the loop. Rollback does nothing and is prohibited.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class ClearObproxyBinlogParameterTask implements Subtask {

    /**
     * Parameter name that is queried and then deleted on each obproxy server.
     */
    private static final String BINLOG_SERVICE_IP_KEY = "binlog_service_ip";

    @Override
    public String getName() {
        return "Clear obproxy binlog parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // Reads this branch's obproxy cluster id through the parallel-value helper, keyed by the
        // ids-to-delete context entry.
        Long obproxyClusterId = ContextUtils.getContextParallelLongValue(ctx,
                ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE);

        Optional<ObproxyClusterEntity> obproxyCluster = Beans.obproxyDaoManager().findCluster(obproxyClusterId);

        // A missing cluster is treated as already gone, so the subtask succeeds without contacting
        // any server.
        if (!obproxyCluster.isPresent()) {
            log.info("Cannot find obproxy cluster id={}, maybe deleted, do nothing.", obproxyClusterId);
            return ctx;
        }

        Set<ObproxyServerEntity> obproxyServers = obproxyCluster.get().getServers();
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        List<String> failedSetParamObproxyIps = new ArrayList<>();
        // Exceptions are caught per server, so one failing proxy does not stop the others from
        // being cleared.
        for (ObproxyServerEntity obproxyServer : obproxyServers) {
            try {
                OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(obproxyServer);
                // Query the tenant-level parameters of this key and delete them.
                List<OdpParameter> odpParameters = odpOperator.getLayeredParameter(
                        buildQueryInput(BINLOG_SERVICE_IP_KEY, ctx, ConfigLevel.LEVEL_TENANT));
                // A null or empty result means the parameter is not set for this tenant on this
                // server, so there is nothing to delete.
                if (CollectionUtils.isEmpty(odpParameters)) {
                    continue;
                }
                // Each returned entry is deleted in turn. An exception partway leaves the earlier
                // deletions in place and marks the whole server as failed.
                odpParameters.forEach(odpOperator::deleteParameter);
            } catch (Exception ex) {
                log.info("Exception occurs when delete obproxy={} parameter.", obproxyServer.getIp(), ex);
                failedSetParamObproxyIps.add(obproxyServer.getIp());
            }
        }

        // Checks that the failure list is empty and passes the failed IPs as the error argument.
        // For example, if two of three servers threw, the argument lists those two IPs.
        ExceptionUtils.unExpected(failedSetParamObproxyIps.isEmpty(),
                ErrorCodes.BINLOG_TENANT_SERVICE_SET_OBPROXY_PARAMETER_FAILED, new Object[] {failedSetParamObproxyIps});
        return ctx;
    }

    /**
     * Builds the tenant-scoped query from the parameter name, the OB cluster and tenant names
     * looked up from the tenant in TENANT_ID, and the given config level. It is called once per
     * server, so the tenant lookup repeats for each one.
     */
    private QueryLayeredParameterInput buildQueryInput(String key, Context ctx, ConfigLevel configLevel) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity obTenantEntity = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        ObClusterEntity obClusterEntity = obTenantEntity.getObCluster();
        return QueryLayeredParameterInput.builder().name(key)
                .clusterName(obClusterEntity.getName())
                .tenantName(obTenantEntity.getName())
                .configLevel(configLevel)
                .build();
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        // Rollback is disallowed, which matches the empty rollback above: deleted parameters are
        // not restored.
        return true;
    }

    @Override
    public void cancel() {

    }
}
