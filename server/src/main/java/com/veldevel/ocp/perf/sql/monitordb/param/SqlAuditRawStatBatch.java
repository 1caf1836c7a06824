package com.veldevel.ocp.perf.sql.monitordb.param;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Raw SQL stat rows of one level to save together.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditRawStatBatch {
    public Integer level;
    public List<SqlAuditRawStatEntity> data;
    public Integer timeout;
}
