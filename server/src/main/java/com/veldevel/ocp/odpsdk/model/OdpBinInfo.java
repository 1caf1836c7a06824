package com.veldevel.ocp.odpsdk.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of "show proxyinfo binary": the binary name and its version string.
 */
@Data
@NoArgsConstructor
public class OdpBinInfo {
    private String name;
    private String info;
    private String versionInfo;
}
