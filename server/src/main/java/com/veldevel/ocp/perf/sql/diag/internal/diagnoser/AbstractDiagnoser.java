/*
 * Base class for SQL diagnosers: subclasses choose which SQL audit rows to check, diagnose each
 * row, and load their own config. Config values are looked up per cluster and tenant scope. The
 * hierarchy property service is tried first, then the Spring environment, then a caller-given
 * default, and the text is parsed as JSON. The configLoaded flag is first set after injection and
 * is set again whenever an environment change event includes this diagnoser's config key.
 */
package com.veldevel.ocp.perf.sql.diag.internal.diagnoser;

import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.internal.SqlDiagnoseContextService;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.diag.internal.utils.SqlDiagnosisFilter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

@Slf4j
public abstract class AbstractDiagnoser implements ApplicationListener<EnvironmentChangeEvent> {

    @Autowired
    protected SqlAuditRawStatAccess rawStatDao;

    @Autowired
    protected Environment environment;
    @Autowired
    protected HierarchyPropertyThreeLevelService hierarchyPropertyService;
    @Autowired
    protected ClusterDaoManager clusterDaoManager;
    @Autowired
    protected SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    protected SqlTextService sqlTextService;
    @Autowired
    protected SqlStatContextService statContextService;
    @Autowired
    protected SqlDiagnoseContextService diagContextService;
    @Autowired
    protected SqlInfoCacheService sqlInfoCacheService;
    @Autowired
    protected SqlDiagnosisFilter diagnosisFilter;
    @Autowired
    protected SqlDiagnoseProperties diagnoseProperties;
    /**
     * Holds the result of the last loadConfig call, from init or from a matching environment
     * change.
     */
    protected boolean configLoaded = false;

    /**
     * Scope with null cluster and tenant ids, used whenever no concrete tenant can be resolved;
     * those nulls are passed straight to the hierarchy property lookup.
     */
    protected static final ConfigScope GLOBAL_CONFIG_KEY = new ConfigScope(null, null);

    /**
     * Lombok builds equals and hashCode from both ids, so two scopes with the same ids compare
     * equal.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    protected static class ConfigScope {

        protected final Long clusterId;
        protected final Long tenantId;

    }

    public abstract List<SqlAuditRawStatEntity> getDiagnoseTargets(Pair<Tenant, ObServer> target, Interval interval);

    public abstract List<SqlDiagnosisEntity> diagnoseSingle(SqlAuditRawStatEntity target, Interval interval);

    public abstract SqlDiagnoseType getDiagType();

    protected ConfigScope toConfigScope(Tenant tenant) {
        if (tenant == null) {
            return GLOBAL_CONFIG_KEY;
        }
        return new ConfigScope(tenant.getClusterId(), tenant.getId());
    }

    /**
     * Maps cluster and tenant ids taken from audit data to a tenant entity through
     * statContextService, so the scope holds that entity's own cluster and tenant ids. A missing
     * id, or a tenant that cannot be found, falls back to the global scope.
     */
    protected ConfigScope toConfigScope(Long obClusterId, String clusterName, Long obTenantId) {
        if (obClusterId == null || obTenantId == null) {
            return GLOBAL_CONFIG_KEY;
        }
        ObTenantEntity tenantEntity = statContextService.getObTenantEntity(obClusterId, clusterName, obTenantId);
        if (tenantEntity == null) {
            return GLOBAL_CONFIG_KEY;
        }
        return new ConfigScope(tenantEntity.getClusterId(), tenantEntity.getId());
    }

    /**
     * Null entity gives the global scope; otherwise resolution goes through the id-based overload.
     */
    protected ConfigScope toConfigScope(SqlAuditRawStatEntity entity) {
        if (entity == null) {
            return GLOBAL_CONFIG_KEY;
        }
        return toConfigScope(entity.getObClusterId(), entity.getClusterName(), entity.getObTenantId());
    }

    protected ConfigScope toConfigScope(SqlAuditStatSummary summary) {
        if (summary == null) {
            return GLOBAL_CONFIG_KEY;
        }
        return toConfigScope(summary.getObClusterId(), summary.getClusterName(), summary.getObTenantId());
    }

    /**
     * The same diag type key is the one that onApplicationEvent watches, so config read here is
     * reloaded when that key changes.
     */
    protected String getConfigKey() {
        return getDiagType().getConfigKey();
    }

    protected <T> T loadConfigByKey(ConfigScope key, Class<T> configClass, T defaultValue) {
        return loadConfigByKey(key, getConfigKey(), configClass, defaultValue);
    }

    protected <T> T loadConfigByKey(ConfigScope key, String configKey, Class<T> configClass, T defaultValue) {
        // A null scope skips every lookup and returns the default unchanged.
        if (key == null) {
            return defaultValue;
        }
        return loadConfigByKey(key.clusterId, key.tenantId, configKey, configClass, defaultValue);
    }

    /**
     * Blank counts as absent at each step. For example, if the hierarchy service yields an empty
     * string, the environment value is used; if that is also blank, defaultValue is returned
     * without parsing.
     */
    protected <T> T loadConfigByKey(Long clusterId, Long tenantId, String configKey, Class<T> configClass, T defaultValue) {
        String property = null;
        // Either service may be null, for example when the class is built outside Spring; the
        // lookup then skips that source.
        if (hierarchyPropertyService != null) {
            property = hierarchyPropertyService.getValue(clusterId, tenantId, configKey).orElse(null);
        }
        if (StringUtils.isBlank(property) && environment != null) {
            property = environment.getProperty(configKey);
        }
        if (StringUtils.isBlank(property)) {
            return defaultValue;
        }
        // A parse failure is logged with only the key and the message, and the default is
        // returned, so a bad config value never throws to the diagnoser.
        try {
            return JacksonFactory.jsonMapper().readValue(property, configClass);
        } catch (Exception e) {
            log.warn("Error in loading config:{}, {}", configKey, e.getMessage());
            return defaultValue;
        }
    }

    public boolean configLoaded() {
        return configLoaded;
    }

    @Override
    public void onApplicationEvent(EnvironmentChangeEvent event) {
        // Only change events whose keys include this diagnoser's config key trigger a reload;
        // other property changes leave configLoaded untouched.
        if (event.getKeys().contains(getDiagType().getConfigKey())) {
            configLoaded = loadConfig();
        }
    }

    public abstract boolean loadConfig();

    public abstract boolean isEnable();

    public abstract boolean isEnable(Tenant tenant);

    /**
     * Runs after field injection, so loadConfig implementations can use the autowired services.
     */
    @PostConstruct
    public void init() {
        configLoaded = loadConfig();
    }

}
