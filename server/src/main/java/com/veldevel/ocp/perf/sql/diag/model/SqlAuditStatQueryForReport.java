package com.veldevel.ocp.perf.sql.diag.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.ToString;

@Builder(builderClassName = "Builder")
@Data
@ToString
public class SqlAuditStatQueryForReport {
    /**
     * List of snapshot ids
     */
    @NonNull
    public List<String> snapshotIdList;

    /**
     * List of end interval times of the snapshots
     */
    @NonNull
    public List<Long> endIntervalTimes;

    /**
     * ob cluster id
     */
    @NonNull
    public Long obClusterId;

    /**
     * ob cluster name
     */
    @NonNull
    public String clusterName;

    /**
     * ob tenant id
     */
    @NonNull
    public Long obTenantId;

    /**
     * order by field
     */
    @NonNull
    public String orderBy;

    /**
     * max row count to query
     */
    @NonNull
    public Integer limit;

    /**
     * query timeout; the builder leaves it unset unless given.
     */
    public Integer timeout = 30000000;

}
