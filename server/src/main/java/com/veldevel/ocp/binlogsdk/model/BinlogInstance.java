/*
 * Mutable record of an instance's placement and conversion status, with Lombok-generated
 * accessors.
 */
package com.veldevel.ocp.binlogsdk.model;

import lombok.Data;

@Data
public class BinlogInstance {

    private String name;

    private String obCluster;

    private String obTenant;

    private String ip;

    private Integer port;

    private String state;

    private String convertRunning;

    private Long convertDelay;

    private Long convertRps;

    /**
     * Builds a new key on each call from the current ip and port.
     */
    public BinlogInstanceServerKey getServerKey() {
        return new BinlogInstanceServerKey(ip, port);
    }

}
