/*
 * Holds four Long values as one Serializable key, with Lombok generating accessors, a builder,
 * both constructors, and equals and hashCode over all four fields.
 */
package com.veldevel.ocp.perf.awr.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObHistServerKey implements Serializable {

    private static final long serialVersionUID = -5577838281641625918L;

    private Long clusterId;

    private Long snapshotId;

    private Long serverId;

    private Long endIntervalTime;
}
