/*
 * Carries the body of a host import request. Jackson binds it from JSON, Bean Validation
 * annotations reject missing required fields, and Lombok @Data supplies accessors, equals,
 * hashCode and toString. Fields without a constraint are optional and stay null when absent.
 */
package com.veldevel.ocp.compute.host.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@IdempotentRequest
public class ImportHostRequest {

    @NotNull(message = "{error.common.field.value.not.null}")
    String regionName;

    @NotNull(message = "{error.common.field.value.not.null}")
    String idcName;

    String vpcName;

    @JsonIgnore
    Long vpcId = OcpConstant.SYSTEM_VPC_ID;

    String idcDescription;

    @NotNull(message = "{error.common.field.value.not.null}")
    String hostTypeName;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String serialNumber;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String innerIpAddress;

    /**
     * Only presence is checked here, with no port range.
     */
    @NotNull(message = "{error.common.field.value.not.null}")
    Integer sshPort;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String hostname;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String operatingSystem;

    String architecture;

    @NotNull(message = "{error.common.field.value.not.null}")
    HostKind kind;

    Collection<String> publishPorts;

    String description;

    HostStatus status;

    String rpmVersion;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String agentUsername;

    /**
     * Kept out of the generated toString so the password does not appear in logged output.
     */
    @ToString.Exclude
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    String agentPassword;

    @Schema(description = "密钥 id，2.5 新增字段，如果包含此字段那么就保存到密码箱使用信息中.")
    Long credentialId;

    @Size(min = 8, max = 64)
    private String clientToken;

    private List<IoBenchStair> ioPerformance;

}
