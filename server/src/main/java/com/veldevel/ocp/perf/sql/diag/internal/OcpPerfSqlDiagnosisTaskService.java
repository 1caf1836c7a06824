package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.data.access.diag.OcpPerfSqlDiagnosisTaskAccess;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands out the windows of the diagnosis rounds. Each round of a task type continues where the
 * last one ended and runs up to diagOffsetSec before now; a round after a long pause covers at most
 * maxPeriodSec, a first round diagPeriodSec.
 */
@Slf4j
@Service
public class OcpPerfSqlDiagnosisTaskService {

    @Autowired
    private OcpPerfSqlDiagnosisTaskAccess taskAccess;

    /**
     * Locks the task type's latest round, records the next one as RUNNING and returns it.
     */
    @Transactional(transactionManager = "monitorTransactionManager")
    public OcpPerfSqlDiagnosisTaskEntity getNextExecution(Long maxPeriodSec, String taskType, Long offsetSec,
            Long periodSec) {
        long endUs = TimeUtils.toUs(Instant.now().minusSeconds(offsetSec));
        OcpPerfSqlDiagnosisTaskEntity last = taskAccess.getLastExecutionForUpdate(taskType);
        long beginUs = last == null ? endUs - periodSec * 1_000_000L : last.getEndIntervalTime();
        beginUs = Math.max(beginUs, endUs - maxPeriodSec * 1_000_000L);
        if (beginUs > endUs) {
            beginUs = endUs;
        }
        OcpPerfSqlDiagnosisTaskEntity next = OcpPerfSqlDiagnosisTaskEntity.builder()
                .taskType(taskType)
                .beginIntervalTime(beginUs)
                .endIntervalTime(endUs)
                .status(ObPerfTaskStatus.RUNNING)
                .build();
        taskAccess.save(next);
        log.info("next execution of {}: {} - {}", taskType, beginUs, endUs);
        return next;
    }
}
