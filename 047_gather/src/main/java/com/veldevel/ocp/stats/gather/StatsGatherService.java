package com.veldevel.ocp.stats.gather;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherPartition;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherRunningInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTable;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherTaskInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.model.StatsGatherUpdateInfo;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.stats.gather.model.AutoStatsGatherAttribute;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;
import com.veldevel.ocp.stats.gather.model.StatsGatherPrefsParameter;
import com.veldevel.ocp.stats.gather.params.UpdateStatsGatherPrefsParam;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Cluster-scoped statistics-gathering operations. Every method takes the cluster id first, and the
 * list queries return Spring Data pages shaped by the caller's Pageable.
 */
public interface StatsGatherService {

    StatsGatherOverview getStatsGatherOverview(Long clusterId);

    List<StatsGatherPrefsParameter> getStatsGatherPrefs(Long clusterId);

    List<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(
            Long clusterId, Integer maxNoUpdatedDays);

    Page<StatsGatherTable> getStatsGatherTables(
            Long clusterId, String queryKeyword, String tenantQueryName,
            Pageable pageable);

    Page<StatsGatherPartition> getStatsGatherTablePartitionInfo(
            Long clusterId, String ownerName, String tableName, String keyword,
            Pageable pageable);

    Page<StatsGatherTaskInfo> getStatsGatherTaskInfo(Long clusterId,
            StatsGatherTaskType taskType,
            List<StatsGatherTaskStatus> taskStatuses, Pageable pageable);

    List<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(Long clusterId);

    void startManualStatsGatherTask(Long clusterId,
            StartManualStatsGatherTaskParam param);

    void lockStatsGather(Long clusterId, String tenantName,
            String databaseName, String tableName);

    /**
     * Takes the same tenant, database and table triple as lockStatsGather.
     */
    void unlockStatsGather(Long clusterId, String tenantName,
            String databaseName, String tableName);

    void updateStatsGatherPrefs(Long clusterId,
            UpdateStatsGatherPrefsParam param);

    /**
     * The window names arrive as one String, not a list, the same shape that cancel, enable and
     * disable take. The start date carries its UTC offset.
     */
    void updateAutoStatsGatherAttributes(Long clusterId, String windowNames,
            Long duration, OffsetDateTime startDate);

    void cancelAutoStatsGatherAttributes(Long clusterId, String windowNames);

    void enableAutoStatsGather(Long clusterId, String windowNames);

    void disableAutoStatsGather(Long clusterId, String windowNames);

    List<String> getTenantStatsGatherSubLevelNames(Long clusterId);

    List<StatsGatherRunningInfo> listRunningTasks(Long clusterId, String tenantName,
            String dimension);

    /**
     * Returns a single id; the signature does not say which one is picked when several tasks run.
     */
    String getOneRunningTaskId(Long clusterId, String tenantName, String windowName);

    /**
     * The status lookup needs the task's start time as well as its id, tenant and dimension.
     */
    StatsGatherTaskStatus getTaskStatus(Long clusterId, Timestamp startTime, String taskId, String tenantName,
            String dimension);

}
