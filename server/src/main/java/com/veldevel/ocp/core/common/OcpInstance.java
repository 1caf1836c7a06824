package com.veldevel.ocp.core.common;

import lombok.Data;

/** A node of this platform: its address. */
@Data
public class OcpInstance {

    public String host;
    public Integer port;
}
