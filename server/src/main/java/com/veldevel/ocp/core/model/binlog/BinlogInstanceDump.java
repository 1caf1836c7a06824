package com.veldevel.ocp.core.model.binlog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One binlog dump connection of an instance (a client reading binlog through an obproxy).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceDump {

    private String dumpId;

    private String username;

    private String obproxyAddress;

    private String client;

    private String dumpPosition;

    private Long dumpDelay;

    private Long dumpRps;

    private Long dumpIops;
}
