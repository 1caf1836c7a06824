/*
 * Runs a periodic SQL diagnosis pass and saves what it finds, with subclasses supplying the
 * service key, the scheduler, the config key and the diagnosis of each tenant/server pair. init
 * builds two duration meters, loads the global config and schedules a job. Each run of the job
 * checks that the diagnosis tables' partitions are ready, then confirms this node leads the
 * distributed service, claims the next time window from the task service and diagnoses every
 * shuffled pair under a timer. Per-tenant configs come from a cache and decide whether a tenant is
 * skipped. The claimed task is marked SUCCESS after the pass if this node still leads, or FAILED
 * when an exception escapes.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.meter.DistributionSummaryGroup;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.service.DistributedService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.data.access.diag.SqlDiagnosisAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseServiceConfig;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.AbstractDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.utils.SqlDiagnosisFilter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.service.partition.PartitionReadinessService;
import com.veldevel.ocp.service.partition.model.DatabaseScope;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
abstract class AbstractDiagnoseService {

    @Autowired
    protected SqlDiagnoseTaskPartitionService taskPartitionService;

    @Autowired
    protected Environment environment;

    @Autowired
    protected HierarchyPropertyThreeLevelService hierarchyPropertyService;

    @Autowired
    protected OcpPerfSqlDiagnosisTaskService diagnosisTaskService;

    /**
     * Used here only to move the claimed task row to SUCCESS or FAILED.
     */
    @Autowired
    private SqlDiagnosisServiceImpl diagnosisService;

    @Autowired
    protected SqlStatContextService statContextService;

    @Autowired
    protected SqlDiagnoseContextService diagContextService;

    @Autowired
    protected SqlTextService sqlTextService;

    @Autowired
    protected SqlDiagnosisFilter diagnosisFilter;

    @Autowired
    protected MeterRegistry meterRegistry;

    @Autowired
    protected SqlDiagnosisAccess diagnosisDao;
    @Autowired
    protected PropertyManager propertyManager;

    /**
     * Times a whole pass, labelled by service key; diagnoseDuration is left for subclasses to time
     * single diagnoses. Both stay null when init returns early on the cloud environment.
     */
    private DistributionSummaryGroup serviceDuration;
    protected DistributionSummaryGroup diagnoseDuration;

    /**
     * Global config, assigned only in init; its schedule period is fixed when the job is
     * scheduled, and its window settings are not refreshed through the tenant cache.
     */
    private SqlDiagnoseServiceConfig config;

    /**
     * Loads each cluster/tenant config on demand and drops it three minutes after loading, so
     * property changes reach the pass within that time. A blank or unparseable property yields a
     * fresh default config.
     */
    private final LoadingCache<ConfigKey, SqlDiagnoseServiceConfig> tenantConfigCache = Caffeine.newBuilder()
            .expireAfterWrite(3, TimeUnit.MINUTES).build(
                    key -> loadTenantConfig(key.clusterId, key.tenantId, getConfigKey(), SqlDiagnoseServiceConfig.class,
                            new SqlDiagnoseServiceConfig()));

    /**
     * Both ids null, so lookups through it go to the untargeted hierarchy level and then the
     * environment; it matches other null/null keys because ConfigKey has generated equals and
     * hashCode.
     */
    protected static final ConfigKey GLOBAL_CONFIG_KEY = new ConfigKey(null, null);

    /**
     * Not autowired; init fetches it from BeanUtils if nothing has set it first.
     */
    protected DistributedServiceManager distributedManager;

    @Autowired
    protected OcpAlarmService ocpAlarmService;

    @Autowired
    protected SqlTuningService sqlTuningService;

    @Autowired
    private PartitionReadinessService partitionReadinessService;

    @PostConstruct
    public void init() {
        // On the cloud environment nothing is built or scheduled, so the meters and config stay
        // null.
        if (propertyManager.isObCloud()) {
            log.info("Ocp env is ob cloud, sql diagnose is disabled");
            return;
        }
        try {
            // Objectives are in milliseconds: 1000.0 * 60 is 60000 ms, giving buckets at 1, 2, 3,
            // 5 and 10 minutes.
            serviceDuration = DistributionSummaryGroup.builder(("ocp_perf_sql_diag_service"))
                    .description("SQL diagnose Service duration")
                    .baseUnits("ms")
                    .serviceLevelObjectives(1000.0 * 60,
                            1000.0 * 60 * 2,
                            1000.0 * 60 * 3,
                            1000.0 * 60 * 5,
                            1000.0 * 60 * 10)
                    .labelNames("type")
                    .build(meterRegistry);
            diagnoseDuration = DistributionSummaryGroup.builder(("ocp_perf_sql_diagnose_single"))
                    .description("SQL diagnoser duration")
                    .baseUnits("ms")
                    .serviceLevelObjectives(20.0, 50.0, 100.0, 200.0, 300.0, 500.0, 1000.0, 2000.0, 3000.0, 5000.0,
                            8000.0, 10000.0)
                    .labelNames("type")
                    .build(meterRegistry);
            // loadTenantConfig falls back to the default for blank or bad properties. If it still
            // returns null, the exception below reaches the outer catch, which only logs it, so no
            // job is scheduled.
            config = loadTenantConfig(null, null, getConfigKey(), SqlDiagnoseServiceConfig.class,
                    new SqlDiagnoseServiceConfig());
            if (config == null) {
                log.error("Error in loading config of:{}", getServiceKey());
                throw new RuntimeException(String.format("Error in loading config of:%s", getServiceKey()));
            }
            // 加载一遍降低首次的时延
            tenantConfigCache.get(GLOBAL_CONFIG_KEY);
            if (distributedManager == null) {
                distributedManager = BeanUtils.getBean(DistributedServiceManager.class);
            }
            // The first run starts 60 seconds after init. Each later run starts the configured
            // number of minutes after the previous one ends: with a period of 5, a pass ending at
            // 10:07 is followed by one at 10:12.
            getTaskScheduler().scheduleWithFixedDelay(() -> {
                // Wait for the diagnosis partitions to be ready before proceeding
                if (!areDiagnosisPartitionsReady()) {
                    log.warn("{}: diagnosis partitions are not ready, skipping this round", getServiceKey());
                    return;
                }
                // Declared outside the try so the catch can mark a claimed task as FAILED; it
                // stays null if the failure comes before the claim.
                OcpPerfSqlDiagnosisTaskEntity nextExecution = null;
                try {
                    // check it's leader.
                    DistributedService localService = distributedManager.getLocalService(getServiceKey());
                    if (localService == null) {
                        log.warn("{} distributed localService is null", getServiceKey());
                    } else if (!localService.isLeader()) {
                        log.info("Not the leader for service:{}, skipped", getServiceKey());
                    } else {
                        // The returned task's begin and end times, converted with usToInstant,
                        // become the window for this pass.
                        nextExecution = diagnosisTaskService.getNextExecution(config.getMaxDiagPeriodSec(),
                                getServiceKey(), config.getDiagOffsetSec(), config.getDiagPeriodSec());
                        Interval diagInterval = Interval.of(
                                TimeUtils.usToInstant(nextExecution.getBeginIntervalTime()),
                                TimeUtils.usToInstant(nextExecution.getEndIntervalTime()));
                        log.info("Starting {}, {}", getServiceKey(), diagInterval);
                        List<Pair<Tenant, ObServer>> taskPartitions = getTaskPartitions();
                        // Shuffles in place, so getTaskPartitions must return a mutable list; the
                        // order of the pairs changes from run to run.
                        Collections.shuffle(taskPartitions);
                        log.info("{} : for {}", getServiceKey(), taskPartitions);
                        // 生成诊断结果，并持久化
                        serviceDuration.time(getServiceKey(), () -> diagnoseAndPersistent(taskPartitions, diagInterval));
                        // Leadership is checked again because the pass can be long; a node that
                        // lost leadership meanwhile writes no SUCCESS and leaves the task row
                        // unchanged.
                        if (localService.isLeader()) {
                            diagnosisService.updateStatus(nextExecution, ObPerfTaskStatus.SUCCESS);
                        }
                    }
                } catch (Exception e) {
                    log.error("Error in executing {}", getServiceKey(), e);
                    // Reached by failures in the claim or in the pass itself; exceptions from
                    // single pairs are caught inside diagnoseAndPersistent and never get here.
                    tryUpdateTaskStatus(nextExecution);
                }
            }, Instant.now().plusSeconds(60), Duration.ofMinutes(config.getSchedulePeriodMin()));
        } catch (Exception e) {
            log.error("Error in scheduling {}", getServiceKey(), e);
        }
    }

    /**
     * Both the diagnosis task table and the diagnosis table in the monitor database must be ready;
     * otherwise the round is skipped before any task is claimed.
     */
    private boolean areDiagnosisPartitionsReady() {
        return partitionReadinessService.isReady(DatabaseScope.Monitordb, "ocp_perf_sql_diagnosis_task") &&
                partitionReadinessService.isReady(DatabaseScope.Monitordb, "ocp_perf_sql_diagnosis");
    }

    /**
     * A null task means nothing was claimed, so nothing is written. A failing status update is
     * only logged, which keeps the exception out of the scheduled job.
     */
    private void tryUpdateTaskStatus(OcpPerfSqlDiagnosisTaskEntity nextExecution) {
        try {
            if (nextExecution != null) {
                diagnosisService.updateStatus(nextExecution, ObPerfTaskStatus.FAILED);
            }
        } catch (Exception e) {
            log.error("Error in updating status of；{}", nextExecution, e);
        }
    }

    abstract String getServiceKey();

    abstract ThreadPoolTaskScheduler getTaskScheduler();

    abstract String getConfigKey();


    /**
     * Each pair is handled alone: a disabled tenant is skipped, and an exception is logged and
     * moves on to the next pair. The combined list is used by init only for timing and is logged
     * here as a count.
     */
    private List<SqlDiagnosisEntity> diagnoseAndPersistent(List<Pair<Tenant, ObServer>> taskPartitions,
            Interval diagInterval) {
        List<SqlDiagnosisEntity> results = new LinkedList<>();
        taskPartitions.forEach(pair -> {
            try {
                // A null tenant maps to the global key through toConfigKey.
                SqlDiagnoseServiceConfig tenantConfig = tenantConfigCache.get(toConfigKey(pair.getLeft()));
                if (!tenantConfig.getEnabled()) {
                    log.info("{} is disabled for tenant {}", getServiceKey(), pair.getLeft());
                    return;
                }
                log.debug("begin to diagnose for:{}", pair.getLeft());
                List<SqlDiagnosisEntity> diagnosis = diagnoseAndPersistent(pair, diagInterval);
                log.debug("end to diagnose for:{}", pair.getLeft());
                results.addAll(diagnosis);
            } catch (Exception e) {
                log.warn("Error in diagnose:{}", pair, e);
            }
        });
        log.info("{}, Found out {} dubious sqls", getServiceKey(), results.size());
        return results;
    }

    /**
     * Helper for subclasses: one diagnoser turns one audit stat row into entries, postDiagnose may
     * rewrite them, nulls are dropped and the rest are saved in one saveList call.
     */
    protected List<SqlDiagnosisEntity> diagnoseSingleAndPersistent(AbstractDiagnoser diagnoser,
            SqlAuditRawStatEntity entity, Interval diagInterval) {
        List<SqlDiagnosisEntity> entities = diagnoser.diagnoseSingle(entity, diagInterval);
        List<SqlDiagnosisEntity> results = postDiagnose(entities, diagInterval)
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        diagnosisDao.saveList(results);
        return results;
    }

    /**
     * Default hook returns the list unchanged; overrides may replace or drop entries, and any
     * nulls they leave are filtered by the caller.
     */
    List<SqlDiagnosisEntity> postDiagnose(List<SqlDiagnosisEntity> diagnosis, Interval diagInterval) {
        return diagnosis;
    }

    public abstract List<SqlDiagnosisEntity> diagnoseAndPersistent(Pair<Tenant, ObServer> pair, Interval diagInterval);

    /**
     * Default pairs come without server distinction; subclasses may override, but the list must
     * stay shuffleable.
     */
    public List<Pair<Tenant, ObServer>> getTaskPartitions() {
        return taskPartitionService.getTaskPartitionsIgnoreServer();
    }

    protected ConfigKey toConfigKey(Tenant tenant) {
        if (tenant == null) {
            return GLOBAL_CONFIG_KEY;
        }
        return new ConfigKey(tenant.getClusterId(), tenant.getId());
    }

    /**
     * Lookup order: the hierarchy value for the cluster and tenant, then the environment property
     * under the same key, then the default. For example, a blank hierarchy value plus a JSON
     * environment value parses that value, while malformed JSON logs a warning and returns the
     * default.
     */
    protected <T> T loadTenantConfig(Long clusterId, Long tenantId, String configKey, Class<T> configClass,
            T defaultValue) {
        String property = null;
        if (hierarchyPropertyService != null) {
            property = hierarchyPropertyService.getValue(clusterId, tenantId, configKey).orElse(null);
        }
        if (StringUtils.isBlank(property) && environment != null) {
            property = environment.getProperty(configKey);
        }
        if (StringUtils.isBlank(property)) {
            return defaultValue;
        }
        try {
            return JacksonFactory.jsonMapper().readValue(property, configClass);
        } catch (Exception e) {
            log.warn("Error in loading config:{}, {}", configKey, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Cache key built from cluster and tenant ids; generated equals and hashCode let two keys with
     * the same ids share one cache entry.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    protected static class ConfigKey {

        protected final Long clusterId;
        protected final Long tenantId;
    }
}
