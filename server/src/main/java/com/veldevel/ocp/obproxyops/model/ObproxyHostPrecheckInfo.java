/*
 * Holds the outcome of a precheck of one host running obproxy: host identity and ports, the
 * detected work mode and process count, linked OB clusters, parameter differences that need a
 * restart, and the failures found. Lombok generates the accessors, constructors and builder for
 * the outer class and its nested types. Each ErrorMessage pairs a FailedCause with text.
 * FailedCause turns its i18n key into localized text at call time, using a Spring-managed
 * I18nService and the locale bound to the current thread.
 */
package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.util.BeanUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The no-argument constructor sits alongside the builder, so an instance can also be created empty
 * and filled through the generated setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ObproxyHostPrecheckInfo {

    @Schema(description = "主机id")
    private Long hostId;
    @Schema(description = "主机idc")
    private String idc;
    @Schema(description = "主机类型")
    private String hostType;
    @Schema(description = "主机ip地址")
    private String ip;
    @Schema(description = "主机上obproxy的sql端口")
    private Integer sqlPort;
    @Schema(description = "主机上obproxy的exporter端口")
    private Integer exporterPort;
    @Schema(description = "主机上obproxy的rpc端口，仅在4.3.0版本以后生效")
    private Integer rpcPort;
    @JsonIgnore
    private String obproxyVersion;
    /**
     * A primitive boolean, so an instance built without setting it reports false, meaning not
     * passed; Lombok names its getter isPassed.
     */
    @Schema(description = "预检结果")
    private boolean passed;
    @Schema(description = "当前obproxy的工作模式")
    private ObproxyWorkMode workMode;
    /**
     * Also primitive, so it defaults to false when unset.
     */
    @Schema(description = "是否需要重启")
    private boolean needRestart;
    /**
     * A nullable Integer, so it can mean "not determined" as distinct from zero processes.
     */
    @Schema(description = "obproxy进程数")
    private Integer obproxyCount;
    @Schema(description = "主机上obproxy的可连接ob集群信息")
    private List<ObproxyLinkedObCluster> obLinks;
    /**
     * Each entry compares the taken-over obproxy's value with the obproxy cluster's value for one
     * parameter.
     */
    @Schema(description = "需要重启生效的obproxy参数列表")
    private List<ParameterDiff> parameterDiffs;
    @Schema(description = "预检查失败的原因及信息")
    private List<ErrorMessage> errorMessages;

    @Data
    @Builder
    public static class ErrorMessage {
        @Schema(description = "预检失败的原因")
        private FailedCause failedCause;
        @Schema(description = "预检失败的信息")
        private String message;
    }

    @Data
    @Builder
    public static class ParameterDiff {
        @Schema(description = "参数名称")
        private String parameterName;
        @Schema(description = "被接管obproxy参数值")
        private String obproxyParameterValue;
        @Schema(description = "obproxy集群参数值")
        private String obproxyClusterParameterValue;
        @Schema(description = "参数说明")
        private String description;
        /**
         * Marks whether this particular parameter difference takes effect only after a restart.
         */
        @Schema(description = "是否重启生效")
        private boolean needRestart;
    }

    /**
     * Each constant carries only an i18n key; the readable text is resolved later by getMessage.
     */
    @Getter
    public enum FailedCause {
        @Schema(description = "obproxy无法连接")
        PROXY_CANNOT_CONNECT("ocp.obproxy.precheck.connection"),
        @Schema(description = "obproxy进程数目错误")
        WRONG_PROXY_PROCESS_COUNT("ocp.obproxy.precheck.process.count"),
        @Schema(description = "安装路径错误")
        WRONG_INSTALL_PATH("ocp.obproxy.precheck.install.path"),
        @Schema(description = "rpm包错误")
        RPM_ERROR("ocp.obproxy.precheck.rpm"),
        @Schema(description = "所属用户错误")
        WRONG_OWNER("ocp.obproxy.precheck.owner"),
        @Schema(description = "工作模式不符")
        WORK_MODE_NOT_MATCHED("ocp.obproxy.precheck.work.mode"),
        @Schema(description = "存在ocp未知ob集群")
        OB_LINKS_NOT_MATCHED("ocp.obproxy.precheck.oblink.in.ocp"),
        @Schema(description = "存在obproxy集群未知的ob集群")
        OB_LINKS_NOT_IN_CLUSTER("ocp.obproxy.precheck.oblink.in.cluster"),
        @Schema(description = "obproxy关联了ocp metadb的集群")
        OB_LINKS_HAS_META_CLUSTER("ocp.obproxy.precheck.oblink.has.meta.cluster"),
        @Schema(description = "obproxy proxyro 密码与当前 ObProxy集群 设置不同")
        OBPROXY_PROXYRO_PASSWORD_NOT_MATCH("ocp.obproxy.precheck.password.not.same"),
        @Schema(description = "obproxy集群的proxyro密码不能连接待接管的obproxy关联的ob集群")
        OBPROXY_CLUSTER_PROXYRO_PASSWORD_INVALID("ocp.obproxy.cluster.proxyro.password.not.valid"),
        @Schema(description = "obproxy版本不支持")
        OBPROXY_VERSION_NOT_SUPPORT("ocp.obproxy.precheck.version"),
        @Schema(description = "obproxy版本不支持新旧混合")
        OBPROXY_VERSION_MIXED("ocp.obproxy.precheck.version.mixed"),
        @Schema(description = "待接管的obproxy版本不支持新旧混合")
        OBPROXY_TAKEOVER_VERSION_MIXED("ocp.obproxy.precheck.takeover.version.mixed"),
        @Schema(description = "obproxy版本和ob版本不匹配")
        OBPROXY_VERSION_NOT_MATCH("ocp.obproxy.precheck.version.not.match"),
        @Schema(description = "obproxy版本不支持设置sys user")
        OBPROXY_PROXYRO_VERSION_NOT_SUPPORT("ocp.obproxy.precheck.sysuser.version.not.support"),
        @Schema(description = "无法获取obproxy的rsList信息")
        OBPROXY_RS_LIST_FILE_NOT_EXISTS("ocp.obproxy.precheck.configUrl.rsList.file"),
        @Schema(description = "rsList模式下可连接ob集群不匹配")
        OBPROXY_RS_LIST_OB_LINKS_NOT_MATCHED("ocp.obproxy.precheck.rsList.oblink"),
        @Schema(description = "输入的lb信息与待接管的obproxy不完全匹配")
        OBPROXY_LB_INSTANCE_NOT_MATCHED("ocp.obproxy.lb.instance.not.matched"),
        @Schema(description = "没有主机权限")
        OBPROXY_HOST_NOT_AUTHORIZED("ocp.obproxy.precheck.host.not.authorized"),
        @Schema(description = "待接管的OBProxy版本不支持定义proxysys密码")
        OBPROXY_VERSION_NOT_SUPPORT_CUSTOM_PROXYSYS_PASSWORD("ocp.obproxy.precheck.version.not.support.custom.proxysys.password"),
        @Schema(description = "预检异常")
        EXCEPTION("");

        private String key;

        FailedCause(String key) {
            this.key = key;
        }

        /**
         * Enum constants are not Spring beans and cannot receive injected fields, so the service
         * is fetched from the application context on each call; the context must therefore already
         * be running. The args fill the placeholders in the localized message. The locale comes
         * from LocaleContextHolder, which is bound to the calling thread, so a call made off the
         * request thread may not use the client's locale.
         */
        public String getMessage(Object... args) {
            I18nService i18nService = BeanUtils.getBean(I18nService.class);
            Locale locale = LocaleContextHolder.getLocale();
            return i18nService.getLocalizedMessage(key, args, locale);
        }
    }
}
