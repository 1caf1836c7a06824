package com.veldevel.ocp.binlogsdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server an instance runs on, by ip and port.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceServerKey {

    private String ip;

    private Integer port;
}
