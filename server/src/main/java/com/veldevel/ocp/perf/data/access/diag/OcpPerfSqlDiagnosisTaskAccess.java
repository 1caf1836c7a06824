/*
 * Saves SQL diagnosis task rows and changes their status only through a compare-and-set on the old
 * status. A caller checks the returned row count to learn whether its change took effect. It also
 * reads the latest execution for a task type and removes all tasks.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

public interface OcpPerfSqlDiagnosisTaskAccess {
    void save(OcpPerfSqlDiagnosisTaskEntity task);

    /**
     * 当任务状态为 fromStatus 时更新任务状态
     *
     * @param entity 任务实体类
     * @param fromStatus 旧状态
     * @return 更新的行数
     */
    int compareAndSetStatus(OcpPerfSqlDiagnosisTaskEntity entity, ObPerfTaskStatus fromStatus);

    /**
     * Returns only a Long for the task type, where getLastExecutionForUpdate returns the whole
     * entity.
     */
    Long getLastExecuteTime(String taskType);

    OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskType);

    void removeAll();

}
