/*
 * Query parameters for one cluster: a time range and a collect-time range, start times of a second
 * range to compare against, and an Integer timeout.
 */
package com.veldevel.ocp.diagnosis.monitordb.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClusterNewSqlParam {

    Long obClusterId;
    String clusterName;
    Long startTime;
    Long endTime;
    Long startCollectTime;
    Long endCollectTime;
    Long compareStartCollectTime;
    Long compareStartTime;
    Integer timeout;

}
