package com.veldevel.ocp.stats.gather;

import static com.veldevel.ocp.stats.gather.model.StatsGatherOverview.STATISTIC_DAYS;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.database.DatabaseService;
import com.veldevel.ocp.obops.database.DbUserService;
import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StatsGatherAccessor;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherAttributes;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherRunningInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.statsgather.model.TenantPrefs;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.stats.gather.enums.AutoStatsGatherWindow;
import com.veldevel.ocp.stats.gather.enums.StatsGatherPrefsType;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview.StatsGatherOverviewDetail;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;
import com.veldevel.ocp.stats.gather.prefs.PrefsParameterService;
import com.veldevel.ocp.stats.gather.schedule.StatsGatherOverviewDetailCache;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StatsGatherServiceImpl implements StatsGatherService {

    /**
     * Catalog passed to createObAccessorWithCatalog by the three task-tracking methods whenever
     * the tenant is not in Oracle mode; Oracle tenants use the owner as the catalog instead.
     */
    private static final String TASK_HISTORY_DATABASE_MYSQL_MODE = "oceanbase";

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private SystemRootObOperatorFactory systemRootObOperatorFactory;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private StatsGatherOverviewDetailCache statsGatherOverviewDetailCache;
    @Autowired
    private PrefsParameterService prefsParameterService;
    @Autowired
    private DatabaseService databaseService;
    @Autowired
    private DbUserService dbUserService;
    /**
     * Used only by startManualStatsGatherTask, so a manual gathering runs on this pool rather than
     * on the request thread.
     */
    @Autowired
    @Qualifier("statsGatherExecutor")
    private ThreadPoolTaskExecutor statsGatherExecutor;

    /**
     * Combines a live total read through the cluster's system-root operator with per-day counts
     * held in StatsGatherOverviewDetailCache; no tenant-scoped connection is opened here.
     */
    @Override
    public StatsGatherOverview getStatsGatherOverview(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        Long clusterId = tenantEntity.getObCluster().getId();
        ObOperator operator = systemRootObOperatorFactory.createObOperator(clusterId);

        Long obTenantId = tenantEntity.getObTenantId();
        Long totalCount;
        // OB tenant id 1 is the one the other methods flag as isSys; only for it does the total
        // include inner tables. The Long is unboxed for the comparison, so a null OB tenant id
        // throws NullPointerException.
        if (obTenantId == 1L) {
            totalCount = operator.statsGather().getStatsGatherTotalCountWithInnerTable(obTenantId);
        } else {
            totalCount = operator.statsGather().getStatsGatherTotalCountWithoutInnerTable(obTenantId);
        }
        // The cache is keyed by the platform tenant id, not the OB tenant id used for the total
        // above.
        Map<Integer, Long> statsGatherOverviewDetails = statsGatherOverviewDetailCache.getStatsGatherOverviewDetails(
                tenantId);
        return mapToStatsGatherOverview(totalCount, statsGatherOverviewDetails);
    }

    /**
     * Reads the tenant's stored preference values through the system-root operator, then overlays
     * them on the parameter list from PrefsParameterService via mapToStatsGatherPrefs.
     */
    @Override
    public List<StatsGatherPrefsParameter> getStatsGatherPrefs(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        Long clusterId = tenantEntity.getObCluster().getId();
        ObOperator operator = systemRootObOperatorFactory.createObOperator(clusterId);
        List<TenantPrefs> tenantPrefs = operator.statsGather().getTenantPrefs(tenantEntity.getObTenantId());
        List<StatsGatherPrefsParameter> prefsParameter = prefsParameterService.getPrefsParameter();
        return mapToStatsGatherPrefs(prefsParameter, tenantPrefs);
    }

    /**
     * The accessor is built from the platform tenant id, and isSys and limit are passed through
     * unchanged to the SDK query.
     */
    @Override
    public List<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(Long tenantId, Integer limit) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        boolean isSys = tenantEntity.getObTenantId() == 1L;

        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        return statsGatherAccessor.listStatsGatherUpdateInfo(isSys, limit);
    }

    /**
     * Counts first so that an empty result skips the list query. The Long total is unboxed at the
     * zero check, so a null count would throw.
     */
    @Override
    public Page<StatsGatherTable> getStatsGatherTables(Long tenantId, String owner, String tableName,
            Pageable pageable) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        boolean isSys = tenantEntity.getObTenantId() == 1L;
        Long total = statsGatherAccessor.countStatsGatherTables(owner, tableName, isSys);
        if (total == 0) {
            // An empty page built without the pageable is unpaged, so callers see no page number
            // or size echoed back.
            return new PageImpl<>(new ArrayList<>());
        }
        List<StatsGatherTable> statsGatherTables = statsGatherAccessor.listStatsGatherTables(owner, tableName, isSys,
                pageable);
        return new PageImpl<>(statsGatherTables, pageable, total);
    }

    /**
     * Same count-then-list pattern as getStatsGatherTables, with an extra partition name filter.
     */
    @Override
    public Page<StatsGatherPartition> getStatsGatherTablePartitionInfo(Long tenantId, String owner, String tableName,
            String partitionName, Pageable pageable) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        boolean isSys = tenantEntity.getObTenantId() == 1L;
        Long total = statsGatherAccessor.countStatsGatherTablePartitionInfo(owner, tableName, partitionName, isSys);
        if (total == 0) {
            return new PageImpl<>(new ArrayList<>());
        }
        List<StatsGatherPartition> statsGatherPartitions = statsGatherAccessor.listStatsGatherTablePartitionInfo(owner,
                tableName, partitionName, isSys, pageable);
        return new PageImpl<>(statsGatherPartitions, pageable, total);
    }

    /**
     * Unlike the table and partition queries, the task queries receive no isSys flag; both the
     * filter type and the statuses go to count and list alike, which keeps the total consistent
     * with the page.
     */
    @Override
    public Page<StatsGatherTaskInfo> getStatsGatherTaskInfo(Long tenantId, StatsGatherTaskType taskType,
            List<StatsGatherTaskStatus> taskStatuses, Pageable pageable) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        Long total = statsGatherAccessor.countStatsGatherTaskInfo(taskType, taskStatuses);
        if (total == 0) {
            return new PageImpl<>(new ArrayList<>());
        }
        List<StatsGatherTaskInfo> statsGatherTaskInfos = statsGatherAccessor.listStatsGatherTaskInfo(taskType,
                taskStatuses, pageable);
        return new PageImpl<>(statsGatherTaskInfos, pageable, total);
    }

    /**
     * Window attributes come from the tenant-scoped accessor and are reordered by
     * mapToAutoStatsGatherAttributes.
     */
    @Override
    public List<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        return mapToAutoStatsGatherAttributes(obAccessor.statsGather().getStatsGatherAttributes());
    }

    /**
     * Checks for a running task on the same owner and table, then hands the gathering call to
     * statsGatherExecutor and returns at once. The Future from submit is not kept, so the
     * gathering result never reaches this caller.
     */
    @Override
    public void startManualStatsGatherTask(Long tenantId, StartManualStatsGatherTaskParam param) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");

        ObAccessor obAccessor;
        // The catalog choice here matches listRunningTasks and getTaskStatus, so all three operate
        // on the same catalog for a given tenant.
        if (tenantEntity.getMode() == TenantMode.ORACLE) {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, param.getOwner());
        } else {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, TASK_HISTORY_DATABASE_MYSQL_MODE);
        }
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();

        // A non-zero count of running tasks for this owner and table rejects the request with
        // STATS_GATHER_TASK_IS_REPEATED before anything is submitted.
        if (statsGatherAccessor.countRunningTask(param.getOwner(), param.getTableName()) != 0L) {
            throw ExceptionUtils.newException(ErrorCodes.STATS_GATHER_TASK_IS_REPEATED);
        }
        statsGatherExecutor.submit(() -> statsGatherAccessor.startManualStatsGatherTask(param));
    }

    /**
     * Locks statistics at the narrowest level the SDK derives from owner, table and partition
     * name; no local validation of these arguments happens here.
     */
    @Override
    public void lockStatsGather(Long tenantId, String owner, String tableName, String partitionName) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        statsGatherAccessor.lockStatsGather(owner, tableName, partitionName);
    }

    @Override
    public void unlockStatsGather(Long tenantId, String owner, String tableName, String partitionName) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        statsGatherAccessor.unlockStatsGather(owner, tableName, partitionName);
    }

    /**
     * Validation runs before the tenant lookup, so malformed parameters fail without touching the
     * database. An empty value is then replaced by the preference type's default, which mutates
     * the caller's param object. Finally the prefLevel selects the global, schema or table scope.
     */
    @Override
    public void updateStatsGatherPrefs(Long tenantId, UpdateStatsGatherPrefsParam param) {
        validateUpdateStatsGatherPrefsParam(param);
        // For example, a blank value for a known name takes that StatsGatherPrefsType's default.
        // An unknown name makes fromName return null, and Validate.notNull then throws
        // NullPointerException with the input name in the message.
        if (StringUtils.isEmpty(param.getValue())) {
            StatsGatherPrefsType statsGatherPrefsType = StatsGatherPrefsType.fromName(param.getName());
            Validate.notNull(statsGatherPrefsType,
                    "Invalid statsGatherPrefsType, input name = " + param.getName());
            // set default value of the optional param
            param.setValue(statsGatherPrefsType.getDefaultValue());
        }
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        StatsGatherAccessor statsGatherAccessor = obAccessorFactory.createObAccessor(tenantId).statsGather();
        Integer prefLevel = param.getPrefLevel();
        // Validation has already limited prefLevel to 0, 1 or 2: 0 updates the global preference,
        // 1 the owner's schema, 2 one table. The default branch only guards values that slip past
        // it.
        switch (prefLevel) {
            case 0:
                statsGatherAccessor.updateGlobalPrefs(param.getName(), param.getValue());
                break;
            case 1:
                statsGatherAccessor.updateSchemaPrefs(param.getOwner(), param.getName(), param.getValue());
                break;
            case 2:
                statsGatherAccessor.updateTablePrefs(param.getOwner(), param.getTableName(), param.getName(),
                        param.getValue());
                break;
            default:
                throw new IllegalArgumentException("Invalid prefLevel, input level = " + prefLevel);
        }
    }

    /**
     * Duration and next date are updated independently and only when non-null, so passing both as
     * null does nothing. If the duration update succeeds and the next-date update fails, the new
     * duration stays in place.
     */
    @Override
    public void updateAutoStatsGatherAttributes(Long tenantId, String windowName, Long duration,
            OffsetDateTime nextDate) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        StatsGatherAccessor statsGatherAccessor = obAccessorFactory.createObAccessor(tenantId).statsGather();
        if (duration != null) {
            try {
                // Duration is sent as its decimal string, e.g. 14400 becomes "14400".
                statsGatherAccessor.updateStatsGatherAttributesDuration(windowName, String.valueOf(duration));
            } catch (Exception e) {
                log.error("UpdateStatsGatherAttributes DURATION failed, windowName = {}, duration = {}", windowName,
                        duration, e);
                // The original exception is only logged; the thrown RuntimeException carries just
                // a fixed message without it as cause.
                throw new RuntimeException("Update stats gather attributes duration failed.");
            }
        }
        if (nextDate != null) {
            try {
                statsGatherAccessor.updateStatsGatherAttributesNextDate(windowName, nextDate);
            } catch (Exception e) {
                log.error("UpdateStatsGatherAttributes NEXT_DATE failed, windowName = {}, nextDate = {}", windowName,
                        nextDate, e);
                throw new RuntimeException("Update stats gather attributes nextDate failed.");
            }

        }
    }

    /**
     * Passes the task id straight to the SDK cancel call; unknown ids are handled entirely by the
     * accessor.
     */
    @Override
    public void cancelAutoStatsGatherAttributes(Long tenantId, String taskId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        statsGatherAccessor.cancelAutoStatsGatherAttributes(taskId);
    }

    /**
     * Enables the named auto-gather window via the tenant-scoped accessor; disableAutoStatsGather
     * below is its counterpart.
     */
    @Override
    public void enableAutoStatsGather(Long tenantId, String windowName) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        obAccessor.statsGather().enableAutoStatsGather(windowName);
    }

    @Override
    public void disableAutoStatsGather(Long tenantId, String windowName) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        obAccessor.statsGather().disableAutoStatsGather(windowName);
    }

    /**
     * Returns the names selectable as a schema-level owner: database users in Oracle mode,
     * databases in MySQL mode, and an empty list for any other mode. Unlike the other methods,
     * this one makes no cluster version check.
     */
    @Override
    public List<String> getTenantStatsGatherSubLevelNames(Long tenantId) {
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantMode mode = obTenantEntity.getMode();
        switch (mode) {
            case ORACLE:
                List<DbUser> dbUsers = dbUserService.listUsers(tenantId);
                return dbUsers.stream().map(DbUser::getUsername).collect(Collectors.toList());
            case MYSQL:
                List<Database> databases = databaseService.listDatabases(tenantId);
                return databases.stream().map(Database::getDbName).collect(Collectors.toList());
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Validate.isTrue and notEmpty throw IllegalArgumentException and the null check happens
     * first, so prefLevel is known non-null before the switch unboxes it. Level 0 needs only a
     * name, level 1 also an owner, and level 2 an owner and a table name.
     */
    private void validateUpdateStatsGatherPrefsParam(UpdateStatsGatherPrefsParam param) {
        Integer prefLevel = param.getPrefLevel();
        Validate.isTrue(prefLevel != null && prefLevel >= 0 && prefLevel <= 2,
                "Update prefs param prefLevel is invalid.");
        Validate.notEmpty(param.getName(), "Update prefs param name is empty.");
        switch (prefLevel) {
            case 1:
                Validate.notEmpty(param.getOwner(), "Update schema-level prefs param owner is empty.");
                break;
            case 2:
                Validate.notEmpty(param.getOwner(), "Update table-level prefs param owner is empty.");
                Validate.notEmpty(param.getTableName(), "Update table-level prefs param tableName is empty.");
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty input yields an empty list. Otherwise each attribute is copied into the
     * response model, with repeat interval exposed as freq, and sorted by the
     * AutoStatsGatherWindow value of its window name. A window name unknown to that enum makes
     * requireNonNull throw NullPointerException during the sort.
     */
    private List<AutoStatsGatherAttribute> mapToAutoStatsGatherAttributes(List<StatsGatherAttributes> attributes) {
        if (CollectionUtils.isNotEmpty(attributes)) {
            return attributes.stream()
                    .map(attribute -> AutoStatsGatherAttribute.builder()
                            .windowName(attribute.getWindowName())
                            .freq(attribute.getRepeatInterval())
                            .duration(attribute.getDuration())
                            .enabled(attribute.getEnabled())
                            .startDate(attribute.getStartDate())
                            .build())
                    .sorted(Comparator.comparingInt(attr -> Objects.requireNonNull(
                            AutoStatsGatherWindow.fromWindowName(attr.getWindowName())).getValue()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Emits one detail per entry of STATISTIC_DAYS, in that order, whether or not the cache has a
     * count. Days with no count, or every day when the map is null or empty, get the day-only
     * constructor.
     */
    private StatsGatherOverview mapToStatsGatherOverview(Long totalCount,
            Map<Integer, Long> statsGatherOverviewDetails) {
        List<StatsGatherOverviewDetail> details = new ArrayList<>();
        STATISTIC_DAYS.forEach(day -> {
            if (MapUtils.isEmpty(statsGatherOverviewDetails)) {
                details.add(new StatsGatherOverviewDetail(day));
                return;
            }
            Long count = statsGatherOverviewDetails.get(day);
            if (count == null) {
                details.add(new StatsGatherOverviewDetail(day));
            } else {
                double noUpdatedPercent = 0.0;
                if (totalCount != null) {
                    // Percentage of the total not updated for this many days: 25 of 200 gives 25 /
                    // 200.0 * 100 = 12.5. A total of 0 does not throw here; double division yields
                    // Infinity, or NaN when the count is also 0. A null total leaves the percent
                    // at 0.0.
                    noUpdatedPercent = count / (double) totalCount * 100;
                }
                StatsGatherOverviewDetail detail = StatsGatherOverviewDetail.builder()
                        .noUpdatedDays(day)
                        .noUpdatedCount(count)
                        .noUpdatedPercent(noUpdatedPercent)
                        .build();
                details.add(detail);
            }
        });
        return StatsGatherOverview.builder()
                .totalCount(totalCount)
                .details(details)
                .build();
    }

    /**
     * Keys are tenant preference names lowercased, and null values become an empty string, so a
     * stored-but-empty preference shows as "" while an absent one shows as null. Two names equal
     * after lowercasing make toMap throw IllegalStateException. Each catalog parameter is cloned
     * before the tenant's value goes into its defaultValue field, so the list from
     * PrefsParameterService is not modified. Lookups use the parameter code as is, so only
     * lowercase codes can match.
     */
    private List<StatsGatherPrefsParameter> mapToStatsGatherPrefs(List<StatsGatherPrefsParameter> parameters,
            List<TenantPrefs> prefs) {
        Map<String, String> prefsMap = prefs.stream()
                .collect(Collectors.toMap(t -> t.getName().toLowerCase(), t -> Optional.ofNullable(t.getValue())
                        .orElse("")));
        return parameters.stream().map(parameter -> {
            StatsGatherPrefsParameter clone = parameter.clone();
            clone.setDefaultValue(prefsMap.getOrDefault(parameter.getCode(), null));
            return clone;
        }).collect(Collectors.toList());
    }

    /**
     * Opens the accessor on the same catalog as startManualStatsGatherTask and lists the tasks
     * still running for the owner and table.
     */
    @Override
    public List<StatsGatherRunningInfo> listRunningTasks(Long tenantId, String owner, String tableName) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");

        ObAccessor obAccessor;
        if (tenantEntity.getMode() == TenantMode.ORACLE) {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, owner);
        } else {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, TASK_HISTORY_DATABASE_MYSQL_MODE);
        }
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        return statsGatherAccessor.listRunningTasks(owner, tableName);
    }

    /**
     * Returns the id of the first running task in the order the accessor lists them, or null when
     * none is running.
     */
    @Override
    public String getOneRunningTaskId(Long tenantId, String owner, String tableName) {
        List<StatsGatherRunningInfo> tasks = listRunningTasks(tenantId, owner, tableName);
        return CollectionUtils.isNotEmpty(tasks) ? tasks.get(0).getTaskId() : null;
    }

    /**
     * Uses isOracleMode() both to pick the catalog and to tell the accessor which mode's status
     * query to run. startTime, owner, table and task id are all passed through for the lookup.
     */
    @Override
    public StatsGatherTaskStatus getTaskStatus(Long tenantId, Timestamp startTime, String owner, String tableName,
            String taskId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ClusterValidateUtils.validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");

        ObAccessor obAccessor;
        if (tenantEntity.isOracleMode()) {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, owner);
        } else {
            obAccessor = obAccessorFactory.createObAccessorWithCatalog(tenantEntity, TASK_HISTORY_DATABASE_MYSQL_MODE);
        }
        StatsGatherAccessor statsGatherAccessor = obAccessor.statsGather();
        return statsGatherAccessor.getTaskStatus(startTime, owner, tableName, taskId, tenantEntity.isOracleMode());

    }

}
