/*
 * Mutable data holder for one dump's state, position, delay and event counters; Lombok's @Data
 * generates its accessors, equals, hashCode and toString, and all fields are boxed, so unset
 * values stay null.
 */
package com.veldevel.ocp.binlogsdk.model;

import lombok.Data;

@Data
public class BinlogDump {

    private String id;

    private String user;

    private String host;

    private String realHost;

    private String command;

    private Long time;

    private String state;

    private String dumpPosition;

    private Long dumpDelay;

    private Long dumpEventsNum;

    private Long dumpEventsSize;

    private Long fakeRotateEventsNum;

    private Long heartbeatEventsNum;

    private Long dumpEps;

    private Long dumpIops;

    private String info;

}
