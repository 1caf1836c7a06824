/*
 * Request body for creating an obproxy cluster, carrying its name, credentials, access address,
 * work mode, install layout, load-balancer settings, reachable OB cluster links and two sets of
 * proxy parameters. Lombok @Data generates the accessors, and Bean Validation enforces a non-null
 * name and the clientToken length.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(description = "obproxy集群创建参数")
@IdempotentRequest
public class CreateObproxyClusterParam {

    @NotNull(message = "{error.obproxy.cluster.name.empty}")
    @Schema(description = "obproxy集群名")
    private String name;

    /**
     * Defaults to an empty string, so a request that omits it still holds a non-null value.
     */
    @Schema(description = "obproxy集群密码(root@proxysys密码)")
    @MaskField
    private String password = "";

    @MaskField
    @Schema(description = "ObProxy的Proxyro密码")
    private String proxyroPassword;

    @Schema(description = "obproxy集群访问地址")
    private String address;

    @Schema(description = "obproxy集群访问端口")
    private Integer port;

    @Schema(description = "VPC 名")
    @Deprecated
    private String vpcName;

    private Long vpcId;

    /**
     * A request that leaves this out gets CONFIG_URL.
     */
    @Schema(description = "obproxy工作模式")
    private ObproxyWorkMode workMode = ObproxyWorkMode.CONFIG_URL;

    @Schema(description = "安装路径")
    String installPath;

    @Schema(description = "运行路径")
    String runPath;

    @Schema(description = "运行用户")
    String runUser;

    @Schema(description = "obproxy server安装参数")
    private InstallObproxyParam obproxyInstallParam = new InstallObproxyParam();

    @Schema(description = "集群的负载均衡实例配置")
    private LBInstanceConfigParam lbInstanceConfigParam;

    /**
     * Each list starts empty, so an omitted field deserializes to an empty list rather than null
     * unless null is sent explicitly.
     */
    @Schema(description = "可访问OB集群的连接信息")
    private List<ObLinkParam> obLinks = new ArrayList<>();

    /**
     * Values here are applied at startup, while those in parameters below are changed after the
     * proxy is running.
     */
    @Schema(description = "obproxy启动参数, 启动时指定")
    private List<ObproxyParameterParam> startupParameters = new ArrayList<>();

    @Schema(description = "obproxy参数, 启动后修改")
    private List<ObproxyParameterParam> parameters = new ArrayList<>();

    @Size(min = 8, max = 64)
    private String clientToken;

}
