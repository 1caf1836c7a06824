/*
 * Records a collect time for one OBServer id; Lombok generates private fields, accessors, equals,
 * hashCode and a builder.
 */
package com.veldevel.ocp.perf.transaction.model;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ServerCollectionProgress {
    Long obServerId;
    Long collectTime;
}
