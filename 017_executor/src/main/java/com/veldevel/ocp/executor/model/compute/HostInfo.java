package com.veldevel.ocp.executor.model.compute;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.ToString;

/**
 * JSON keys differ from field names, so the hostname is read from "nodename" and the release from
 * "release".
 */
@Data
@ToString
public class HostInfo {

    @JsonProperty("sysname")
    private String sysName;

    @JsonProperty("nodename")
    private String hostname;

    @JsonProperty("release")
    private String operatingSystemRelease;

    private String version;

    private String machine;

    private String processor;

    @JsonProperty("is_in_docker")
    private boolean inDocker;

    @JsonProperty("linux_distribution_name")
    private String linuxDistributionName;

    @JsonProperty("linux_distribution_release")
    private String linuxDistributionRelease;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof, so a subclass instance never equals a plain HostInfo.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HostInfo hostInfo = (HostInfo) obj;
        // Every string field of this object must be non-null, or the comparison throws
        // NullPointerException. A null on the other side just gives false.
        return getSysName().equals(hostInfo.getSysName())
            && getHostname().equals(hostInfo.getHostname())
            && getOperatingSystemRelease().equals(hostInfo.getOperatingSystemRelease())
            && getVersion().equals(hostInfo.getVersion())
            && getMachine().equals(hostInfo.getMachine())
            && getProcessor().equals(hostInfo.getProcessor())
            && isInDocker() == hostInfo.isInDocker()
            && getLinuxDistributionName().equals(hostInfo.getLinuxDistributionName())
            && getLinuxDistributionRelease().equals(hostInfo.getLinuxDistributionRelease());
    }

}
