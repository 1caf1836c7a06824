package com.veldevel.ocp.binlogsdk.model;

import lombok.Data;

/**
 * A row of SHOW NODES: one binlog server with its state and resource metric.
 */
@Data
public class BinlogNode {

    private String id;

    private String ip;

    private int port;

    private String state;

    private BinlogNodeMetric metric;
}
