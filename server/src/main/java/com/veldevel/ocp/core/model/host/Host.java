package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed host as callers see it: its addresses, where it stands (IDC, region, VPC, type) and
 * the services reserved on it. A host of the system VPC has vpcId = SYSTEM_VPC_ID.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Host {

    private Long id;
    private String name;
    private String alias;
    private String serialNumber;
    private String innerIpAddress;
    private Integer sshPort;
    private Integer agentPort;
    private String kind;
    private HostStatus status;
    private String architecture;
    private String operatingSystem;
    private String description;
    private Long credentialId;
    private Long idcId;
    private String idcName;
    private Long regionId;
    private String regionName;
    private Long vpcId;
    private String vpcName;
    private Long typeId;
    private String typeName;
    @Builder.Default
    private List<ServiceSummary> services = new ArrayList<>();
    @Builder.Default
    private List<HostTag> tags = new ArrayList<>();
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /**
     * A key/value tag on the host.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HostTag {
        private String key;
        private String value;
    }
}
