/*
 * Lombok-built holder pairing a tenant id with the binlog start SCN's date-time, for active-binlog
 * pre-checks.
 */
package com.veldevel.ocp.binlog.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class ActiveBinlogPreCheckContext {

    private Long tenantId;
    private OffsetDateTime binlogStartScnDateTime;

}
