/*
 * Holds host details read from JSON, with Jackson mapping keys such as nodename and is_in_docker
 * onto Java field names; Lombok supplies accessors and toString, while equals and hashCode are
 * written out over all nine fields so the two stay consistent.
 */
package com.veldevel.ocp.executor.model.compute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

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

    /**
     * Primitive boolean, so a missing is_in_docker key leaves it false rather than null.
     */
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
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a HostInfo and equals stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HostInfo hostInfo = (HostInfo) obj;
        // String fields may be null on either side; two nulls compare equal.
        return Objects.equals(getSysName(), hostInfo.getSysName())
            && Objects.equals(getHostname(), hostInfo.getHostname())
            && Objects.equals(getOperatingSystemRelease(), hostInfo.getOperatingSystemRelease())
            && Objects.equals(getVersion(), hostInfo.getVersion())
            && Objects.equals(getMachine(), hostInfo.getMachine())
            && Objects.equals(getProcessor(), hostInfo.getProcessor())
            && isInDocker() == hostInfo.isInDocker()
            && Objects.equals(getLinuxDistributionName(), hostInfo.getLinuxDistributionName())
            && Objects.equals(getLinuxDistributionRelease(), hostInfo.getLinuxDistributionRelease());
    }

    @Override
    public int hashCode() {
        // Hashes the same nine values that equals compares, so equal objects always get equal hash
        // codes; Objects.hash accepts null fields.
        return Objects.hash(getSysName(), getHostname(), getOperatingSystemRelease(), getVersion(),
            getMachine(), getProcessor(), isInDocker(), getLinuxDistributionName(),
            getLinuxDistributionRelease());
    }

}
