/*
 * Lombok data record of one switch change: the kind of switch, whether it became enabled, who
 * changed it and when, with its own id.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change of a cluster's SQL stat collection switch.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectionSwitchEvent {
    private Long id;
    private Long clusterId;
    private String kind;
    private Boolean enabled;
    private String operator;
    private OffsetDateTime eventTime;
}
