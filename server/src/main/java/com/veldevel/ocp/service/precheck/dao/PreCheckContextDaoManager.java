package com.veldevel.ocp.service.precheck.dao;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Precheck records (table pre_check_context), keyed by check id. A record is linked to the task
 * that the checked operation started.
 */
@Slf4j
@Service
public class PreCheckContextDaoManager {

    private static final String UPDATE_TASK_ID_SQL = "UPDATE pre_check_context SET task_id = ? WHERE check_id = ?";

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    /**
     * Returns the number of records updated; 0 when no precheck has that id.
     */
    public int updateTaskId(String checkId, Long taskId) {
        int updated = metaJdbcTemplate.update(UPDATE_TASK_ID_SQL, taskId, checkId);
        log.info("Link precheck to task, checkId={}, taskId={}, updated={}", checkId, taskId, updated);
        return updated;
    }
}
