/*
 * Lombok data class carrying one node's identity, role, status and its dump and convert figures
 * for display.
 */
package com.veldevel.ocp.core.model.binlog;

import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One binlog instance of a tenant binlog service, as shown to users.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceNode {

    private String instanceName;

    private String ip;

    private Long hostId;

    private BinlogInstanceRole role;

    private TenantBinlogServiceStatus status;

    private Integer dumpCount;

    /**
     * Held as a timestamp rather than as a file offset.
     */
    private OffsetDateTime binlogStartPosition;

    private String binlogFilePath;

    private Long convertDelay;

    private Long convertRps;

    private OffsetDateTime createTime;
}
