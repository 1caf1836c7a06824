package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.perf.data.access.diag.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Outcome of the diagnosis rounds.
 */
@Slf4j
@Service
public class SqlDiagnosisServiceImpl {

    @Autowired
    private OcpPerfSqlDiagnosisTaskAccess taskAccess;

    /**
     * Sets the round's status if it is still RUNNING; a round another node already finished or
     * expired is left alone.
     *
     * @return whether the status was changed
     */
    public boolean updateStatus(OcpPerfSqlDiagnosisTaskEntity task, ObPerfTaskStatus status) {
        task.setStatus(status);
        int updated = taskAccess.compareAndSetStatus(task, ObPerfTaskStatus.RUNNING);
        if (updated == 0) {
            log.warn("task {} is no longer running, status {} not set", task.getId(), status);
        }
        return updated > 0;
    }
}
