/*
 * Holds host identity details decoded from JSON, where the JsonProperty annotations map snake_case
 * keys onto camelCase fields. Lombok generates the accessors, builder and both constructors. The
 * hand-written equals and hashCode cover the same nine fields.
 */
package com.veldevel.ocp.compute.host.model.ssh.result;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostInfo {

    @JsonProperty("sysname")
    private String sysName;
    /**
     * The JSON key "nodename" fills hostname, not a field with that name.
     */
    @JsonProperty("nodename")
    private String hostname;
    @JsonProperty("release")
    private String operatingSystemRelease;
    /**
     * These three fields have no JsonProperty, so their JSON keys must match the field names
     * exactly.
     */
    private String version;
    private String machine;
    private String processor;
    /**
     * As a primitive, an absent key leaves this false rather than null.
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
        // The getClass comparison means a subclass instance is never equal to a plain HostInfo.
        if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        HostInfo that = (HostInfo) obj;
        return Objects.equals(getSysName(), that.getSysName())
                && Objects.equals(getHostname(), that.getHostname())
                && Objects.equals(getOperatingSystemRelease(), that.getOperatingSystemRelease())
                && Objects.equals(getVersion(), that.getVersion())
                && Objects.equals(getMachine(), that.getMachine())
                && Objects.equals(getProcessor(), that.getProcessor())
                && isInDocker() == that.isInDocker()
                && Objects.equals(getLinuxDistributionName(), that.getLinuxDistributionName())
                && Objects.equals(getLinuxDistributionRelease(), that.getLinuxDistributionRelease());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares; add any new field to both methods.
        return Objects.hash(getSysName(), getHostname(), getOperatingSystemRelease(), getVersion(), getMachine(),
                getProcessor(), isInDocker(), getLinuxDistributionName(), getLinuxDistributionRelease());
    }
}
