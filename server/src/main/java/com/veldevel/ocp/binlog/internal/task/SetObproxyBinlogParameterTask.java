/*
 * Prepares every server of one obproxy cluster for a tenant's binlog service. run builds the
 * binlog cluster's address and port, and takes one obproxy cluster id from the context. For each
 * server it reads the init_sql parameter at tenant, cluster and global level, then appends the
 * fixed statement to the effective value. It writes both init_sql and binlog_service_ip at tenant
 * level. Failures are collected by server IP and reported together after all servers have been
 * tried. Rollback only logs, and prohibitRollback returns true.
 */
package com.veldevel.ocp.binlog.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD;
import static com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID;
import static com.veldevel.ocp.core.util.BeanUtils.getBean;
import static com.veldevel.ocp.core.util.ContextUtils.getContextLongValue;
import static com.veldevel.ocp.core.util.ContextUtils.getContextParallelLongValue;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;
import static com.veldevel.ocp.service.task.util.Beans.obproxyDaoManager;
import static com.veldevel.ocp.service.task.util.Beans.systemOdpOperatorFactory;
import static com.veldevel.ocp.service.task.util.Beans.tenantDaoManager;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class SetObproxyBinlogParameterTask implements Subtask {

    /**
     * The statement is matched by plain substring in getNewInitSqlParamValue, so any init_sql
     * value that already contains it is left without a second copy.
     */
    private static final String INIT_SQL_KEY = "init_sql";
    private static final String INIT_SQL_VALUE = "set _show_ddl_in_compat_mode = 1";
    private static final String BINLOG_SERVICE_IP_KEY = "binlog_service_ip";

    @Override
    public String getName() {
        return "Set obproxy binlog parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = getContextLongValue(ctx, BINLOG_CLUSTER_ID);
        BinlogDaoManager binlogDaoManager = getBean(BinlogDaoManager.class);
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // The binlog_service_ip value is the binlog cluster's address and port joined with a
        // colon.
        String binlogServiceIpParamValue = binlogClusterEntity.getAddress() + ":" + binlogClusterEntity.getPort();
        // Although the key names several clusters, run works only on the single id this helper
        // returns.
        Long obproxyClusterId = getContextParallelLongValue(ctx, BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD);

        ObproxyClusterEntity obproxyCluster = obproxyDaoManager().nullSafeGetCluster(obproxyClusterId);
        Set<ObproxyServerEntity> obproxyServers = obproxyCluster.getServers();

        SystemOdpOperatorFactory systemOdpOperatorFactory = systemOdpOperatorFactory();
        List<String> failedSetParamObproxyIps = new ArrayList<>();
        for (ObproxyServerEntity obproxyServer : obproxyServers) {
            try {
                // A separate operator is created per server, so each server's own parameters are
                // queried and set.
                OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(obproxyServer);

                // All three levels are queried even when the tenant level has a value, and only
                // the first entry of each result is used.
                Optional<OdpParameter> tenantLevelParam = getLayeredParameter(odpOperator,
                    buildQueryInput(INIT_SQL_KEY, ctx, ConfigLevel.LEVEL_TENANT));
                Optional<OdpParameter> clusterLevelParam = getLayeredParameter(odpOperator,
                    buildQueryInput(INIT_SQL_KEY, ctx, ConfigLevel.LEVEL_CLUSTER));
                Optional<OdpParameter> globalLevelParam = getLayeredParameter(odpOperator,
                    buildQueryInput(INIT_SQL_KEY, ctx, ConfigLevel.LEVEL_GLOBAL));

                // The most specific level that has the parameter wins: tenant, then cluster, then global
                String oldParamValue = "";
                if (tenantLevelParam.isPresent()) {
                    oldParamValue = tenantLevelParam.get().getValue();
                } else if (clusterLevelParam.isPresent()) {
                    oldParamValue = clusterLevelParam.get().getValue();
                } else if (globalLevelParam.isPresent()) {
                    String globalValue = globalLevelParam.get().getValue();
                    // Only the global value is null-guarded here. getNewInitSqlParamValue also
                    // maps null to "", so a null tenant or cluster value still works.
                    oldParamValue = globalValue == null ? "" : globalValue;
                }

                // init_sql is written before binlog_service_ip. If the first write throws, the
                // second is skipped and the server is recorded as failed.
                setTenantLevelParam(INIT_SQL_KEY, getNewInitSqlParamValue(oldParamValue), obproxyServer, ctx);
                setTenantLevelParam(BINLOG_SERVICE_IP_KEY, binlogServiceIpParamValue, obproxyServer, ctx);
                log.info("Success set obproxy={} binlog parameter.", obproxyServer.getIp());
            } catch (Exception ex) {
                log.warn("Exception occurs when set obproxy={} parameter.", obproxyServer.getIp(), ex);
                failedSetParamObproxyIps.add(obproxyServer.getIp());
            }
        }

        // The task fails only after every server has been tried, listing the IPs of the servers
        // whose calls threw.
        unExpected(failedSetParamObproxyIps.isEmpty(),
            ErrorCodes.BINLOG_TENANT_SERVICE_SET_OBPROXY_PARAMETER_FAILED, failedSetParamObproxyIps);

        return ctx;
    }

    /**
     * Trims the old value and appends the statement only if it is not already contained, then
     * always ends the result with ';'. "" becomes "set _show_ddl_in_compat_mode = 1;". "set a = 1"
     * becomes "set a = 1;set _show_ddl_in_compat_mode = 1;". A value that already contains the
     * statement only gains a trailing ';' if it lacks one, so repeated runs do not duplicate it.
     */
    private String getNewInitSqlParamValue(String oldParamValue) {
        String newParamValue = oldParamValue == null ? "" : oldParamValue.trim();
        if (!newParamValue.contains(INIT_SQL_VALUE)) {
            // The blank check prevents a leading ';' when there was no old value.
            if (!StringUtils.isBlank(newParamValue) && !newParamValue.endsWith(";")) {
                newParamValue += ";";
            }

            newParamValue += INIT_SQL_VALUE;
        }

        if (!newParamValue.endsWith(";")) {
            newParamValue += ";";
        }

        log.info("oldParamValue={}, newParamValue={}", oldParamValue, newParamValue);
        return newParamValue;
    }

    /**
     * Each call looks up the tenant and its cluster again and creates a new operator for the
     * server. The parameter is addressed by tenant name and cluster name at tenant level.
     */
    private void setTenantLevelParam(String key, String value, ObproxyServerEntity obproxyServer, Context ctx) {
        Long tenantId = getContextLongValue(ctx, TENANT_ID);
        ObTenantEntity obTenantEntity = tenantDaoManager().nullSafeGetTenant(tenantId);
        ObClusterEntity obClusterEntity = obTenantEntity.getObCluster();

        OdpParameter param = OdpParameter.builder()
            .tenantName(obTenantEntity.getName())
            .clusterName(obClusterEntity.getName())
            .name(key)
            .value(value)
            .configLevel(ConfigLevel.LEVEL_TENANT)
            .build();

        OdpOperator odpOperator = systemOdpOperatorFactory().createOdpOperator(obproxyServer);
        odpOperator.setParameter(param);

        log.info("Set obproxy={} parameter={}", obproxyServer.getIp(), param);
    }

    /**
     * Returns the first entry of the operator's result, or empty when the result is null or has no
     * entries.
     */
    private Optional<OdpParameter> getLayeredParameter(OdpOperator odpOperator, QueryLayeredParameterInput input) {
        List<OdpParameter> odpParameters = odpOperator.getLayeredParameter(input);
        if (CollectionUtils.isEmpty(odpParameters)) {
            return Optional.empty();
        }
        return Optional.of(odpParameters.get(0));
    }

    /**
     * The tenant is looked up again on every call. Each server therefore costs five tenant
     * lookups: three here for the queries and two in setTenantLevelParam.
     */
    private QueryLayeredParameterInput buildQueryInput(String key, Context ctx, ConfigLevel configLevel) {
        Long tenantId = getContextLongValue(ctx, TENANT_ID);
        ObTenantEntity obTenantEntity = tenantDaoManager().nullSafeGetTenant(tenantId);
        ObClusterEntity obClusterEntity = obTenantEntity.getObCluster();
        return QueryLayeredParameterInput.builder()
            .name(key)
            .clusterName(obClusterEntity.getName())
            .tenantName(obTenantEntity.getName())
            .configLevel(configLevel)
            .build();
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    /**
     * Together with the logging-only rollback, parameters written by run are never reverted by
     * this class.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {
    }
}
