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
 * Statistics-gathering operations on one tenant. Every method takes the tenant id first, and the
 * list queries return Spring Data pages shaped by the caller's Pageable.
 */
public interface StatsGatherService {

    StatsGatherOverview getStatsGatherOverview(Long tenantId);

    List<StatsGatherPrefsParameter> getStatsGatherPrefs(Long tenantId);

    List<StatsGatherUpdateInfo> getStatsGatherTableUpdateInfo(
            Long tenantId, Integer limit);

    Page<StatsGatherTable> getStatsGatherTables(
            Long tenantId, String owner, String tableName,
            Pageable pageable);

    Page<StatsGatherPartition> getStatsGatherTablePartitionInfo(
            Long tenantId, String owner, String tableName, String partitionName,
            Pageable pageable);

    Page<StatsGatherTaskInfo> getStatsGatherTaskInfo(Long tenantId,
            StatsGatherTaskType taskType,
            List<StatsGatherTaskStatus> taskStatuses, Pageable pageable);

    List<AutoStatsGatherAttribute> getAutoStatsGatherAttributes(Long tenantId);

    void startManualStatsGatherTask(Long tenantId,
            StartManualStatsGatherTaskParam param);

    void lockStatsGather(Long tenantId, String owner,
            String tableName, String partitionName);

    /**
     * Takes the same owner, table and partition triple as lockStatsGather.
     */
    void unlockStatsGather(Long tenantId, String owner,
            String tableName, String partitionName);

    void updateStatsGatherPrefs(Long tenantId,
            UpdateStatsGatherPrefsParam param);

    /**
     * One window name, the same shape that enable and disable take. The next date carries its UTC
     * offset.
     */
    void updateAutoStatsGatherAttributes(Long tenantId, String windowName,
            Long duration, OffsetDateTime nextDate);

    /**
     * Stops the running gather task with this id.
     */
    void cancelAutoStatsGatherAttributes(Long tenantId, String taskId);

    void enableAutoStatsGather(Long tenantId, String windowName);

    void disableAutoStatsGather(Long tenantId, String windowName);

    List<String> getTenantStatsGatherSubLevelNames(Long tenantId);

    List<StatsGatherRunningInfo> listRunningTasks(Long tenantId, String owner,
            String tableName);

    /**
     * Returns a single id; the signature does not say which one is picked when several tasks run.
     */
    String getOneRunningTaskId(Long tenantId, String owner, String tableName);

    /**
     * The status lookup needs the task's start time as well as its owner, table and id.
     */
    StatsGatherTaskStatus getTaskStatus(Long tenantId, Timestamp startTime, String owner, String tableName,
            String taskId);

}
