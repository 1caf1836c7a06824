/*
 * Request body for adding up to fifty hosts in one call. Every host shares the SSH port, kind,
 * machine room, VPC, machine type, credential, alias, description and agent settings given once
 * here. Each list entry supplies only its own inner IP address and an optional serial number.
 * Lombok generates accessors and the no-args constructor, so field initializers take effect.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostKind;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class BatchCreateHostRequest {

    /**
     * NotEmpty rejects null and an empty list. Size then caps the list at 50 entries, so 51 hosts
     * fail validation.
     */
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    @Size(min = 1, max = 50, message = "{error.common.size.not.valid}")
    @Schema(description = "主机序列号，与 ip 地址一一对应，可以为空.")
    private List<HostBasicData> hostBasicDataList;

    @Schema(description = "ssh 访问端口.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Integer sshPort;

    @Schema(description = "主机类型.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private HostKind kind;

    @Schema(description = "如果 kind = {@link HostKind#DEDICATED_CONTAINER} 是设置的容器映射端口.")
    private Collection<String> publishPorts;

    @Schema(description = "机房 id.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private long idcId;

    @Schema(description = "VPC ID，默认是系统默认VPC")
    private Long vpcId = OcpConstant.SYSTEM_VPC_ID;

    @Schema(description = "主机机型信息.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Long typeId;

    @Schema(description = "密码箱保存的凭据id.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Long credentialId;

    @Schema(description = "主机别名.")
    private String alias;

    @Schema(description = "主机描述信息.")
    private String description;

    @Schema(description = "主机上 manager agent 的端口")
    private Integer mgragentPort;

    @Schema(description = "主机上 monitor agent 的端口")
    private Integer monagentPort;

    @Schema(description = "Monitor Agent CPU规格(核数)，默认1.0")
    private Double monagentCpuQuota;

    @Schema(description = "Monitor Agent内存规格(GiB)，默认2")
    private Integer monagentMemoryQuota;

    @Data
    public static class HostBasicData {

        @Schema(description = "主机序列号，与 ip 地址一一对应，可以为空.")
        private String serialNumber;

        @Schema(description = "批量添加的主机 ip 地址.")
        @NotNull(message = "{error.common.field.value.not.null}")
        private String innerIpAddress;
    }
}
