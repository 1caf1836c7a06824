package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The instance info JSON column: dump count and the position the binlog starts from.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceInfo {

    private Integer dumpCount;

    private OffsetDateTime binlogStartPosition;
}
