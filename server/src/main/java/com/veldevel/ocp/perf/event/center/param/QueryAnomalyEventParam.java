/*
 * Holds a cluster id and a start and end time, built with Lombok's builder or constructors, as
 * parameters for querying anomaly events.
 */
package com.veldevel.ocp.perf.event.center.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAnomalyEventParam {

    public Long clusterId;

    public OffsetDateTime startTime;

    public OffsetDateTime endTime;

}
