/*
 * Declares outline operations scoped by tenant and host: create one in a database from outline and
 * SQL text, drop one by SQL id and name, and list outlines matching a pattern.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.diag.model.Outline;

import java.util.List;

public interface McOutlineService {

    void createOutline(Long tenantId, Long hostId, String dbName,
            String outlineContent, String sqlTextContent);

    void dropOutline(Long tenantId, Long hostId, String dbName,
            String sqlId,
            String name);

    List<Outline> getOutline(Long tenantId, Long hostId, String pattern,
            String pageName, Boolean refresh);

}
