/*
 * Wraps the host agent's HTTP API in one typed method per route; each public method hands a route
 * name, a request object and a result type to the private call, which builds the URL from the
 * connect properties, posts the JSON, checks the envelope and converts the data field. The only
 * state is the connect properties and one HttpClient per instance, so one executor serves one
 * host. Failures never come back as return values: network errors are thrown as
 * AGENT_CONNECT_FAILED, and unreadable or unsuccessful answers as COMMON_UNEXPECTED.
 */
package com.veldevel.ocp.executor.executor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.internal.auth.http.HttpAuthentication;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.agent.AgentStatus;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.logservice.LogServiceAccessPoint;
import com.veldevel.ocp.executor.model.logservice.LogServiceParamInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceParamVersionStatus;
import com.veldevel.ocp.executor.model.logservice.LogServiceRotateAccessKeyResult;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceZoneInfo;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddZoneRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBaseRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBootstrapRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanInstallDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanStorageDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceDeleteServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceInstallRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceRotateAccessKeyRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceSetParamRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowZoneRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceStartRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceZoneNameRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanBinlogFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.DeployBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.StartBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.UpgradeBinlogServerRequest;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.UninstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.executor.model.system.SetSecurityLimitResult;
import com.veldevel.ocp.executor.model.system.SystemLimitInfo;
import com.veldevel.ocp.executor.model.system.request.CommandExistsRequest;
import com.veldevel.ocp.executor.model.system.request.CreateUserRequest;
import com.veldevel.ocp.executor.model.system.request.GetSystemLimitInfoRequest;
import com.veldevel.ocp.executor.model.system.request.NetInstallPackageRequest;
import com.veldevel.ocp.executor.model.system.request.ServiceRequest;
import com.veldevel.ocp.executor.model.system.request.SetClockSourceRequest;
import com.veldevel.ocp.executor.model.system.request.SetKernelParamRequest;
import com.veldevel.ocp.executor.model.system.request.SetSecurityLimitRequest;
import com.veldevel.ocp.executor.model.system.request.SetSelinuxRequest;
import com.veldevel.ocp.executor.model.system.request.SetSwapRequest;
import com.veldevel.ocp.executor.model.system.request.SetTHPRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskResult;
import com.veldevel.ocp.executor.model.task.TaskStatus;
import com.veldevel.ocp.executor.model.task.request.GetTaskStatusRequest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * HTTP client of the host agent. Every call is a POST of the request as JSON to
 * {@code http://<host>:<port>/api/v1/<route>}; the agent answers
 * {@code {"successful": bool, "data": ..., "error": {"message": ...}}}. Long operations are
 * async: the call returns the task token, and {@link #getTaskStatus} tells when the task ends.
 */
@Slf4j
public class AgentExecutor {

    public static final String API_PREFIX = "/api/v1/";

    /**
     * One mapper, configured only here, serves every instance; unknown fields are ignored so an
     * agent that sends more fields than the result classes have still converts.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Getter
    private final ConnectProperties connectProperties;
    /**
     * Built once with the connect timeout; the per-request timeout is set on each request inside
     * call.
     */
    private final HttpClient httpClient;

    public AgentExecutor(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(connectProperties.getConnectTimeout())
                .build();
    }

    // agent

    public AgentStatus getAgentStatus() {
        // There is no request object, so the body sent is {}.
        return call("agent/status", null, AgentStatus.class);
    }

    public void updateAgentConfig(UpdateAgentConfigRequest request) {
        // Void result: call returns null only after the envelope check, so a failed update still
        // throws.
        call("agent/config/update", request, Void.class);
    }

    /**
     * Removes the keys named in the request (values are ignored); a key ending in "." removes
     * every key under that prefix.
     */
    public void clearAgentConfig(UpdateAgentConfigRequest request) {
        call("agent/config/clear", request, Void.class);
    }

    public TaskStatus getTaskStatus(GetTaskStatusRequest request) {
        return call("task/status", request, TaskStatus.class);
    }

    // host facts and system settings

    public HostInfoResult getHostInfo() {
        return call("system/host_info", null, HostInfoResult.class);
    }

    public void setClockSource(SetClockSourceRequest request) {
        call("system/clock_source/set", request, Void.class);
    }

    public void setKernelParam(SetKernelParamRequest request) {
        call("system/kernel_param/set", request, Void.class);
    }

    public SetSecurityLimitResult setSecurityLimit(SetSecurityLimitRequest request) {
        return call("system/security_limit/set", request, SetSecurityLimitResult.class);
    }

    public SystemLimitInfo getSystemLimitInfo(GetSystemLimitInfoRequest request) {
        return call("system/security_limit/get", request, SystemLimitInfo.class);
    }

    public void setSelinux(SetSelinuxRequest request) {
        call("system/selinux/set", request, Void.class);
    }

    public void setSwap(SetSwapRequest request) {
        call("system/swap/set", request, Void.class);
    }

    public void setTHP(SetTHPRequest request) {
        call("system/thp/set", request, Void.class);
    }

    public void startService(ServiceRequest request) {
        call("system/service/start", request, Void.class);
    }

    public void stopService(ServiceRequest request) {
        call("system/service/stop", request, Void.class);
    }

    public void createUser(CreateUserRequest request) {
        call("system/user/create", request, Void.class);
    }

    public boolean commandExists(CommandExistsRequest request) {
        // A missing or JSON-null data field maps to false rather than failing on unboxing.
        return Boolean.TRUE.equals(call("system/command/exists", request, Boolean.class));
    }

    /**
     * Reads facts of the host by key: "kernel_param:&lt;key&gt;", "limit:&lt;user&gt;:&lt;option&gt;" (soft value),
     * "system:&lt;selinux|swap|thp|clockSource|os|architecture|cpuCount&gt;", "service:&lt;name&gt;" (active|inactive),
     * "package:&lt;name&gt;" (installed|absent), "user:&lt;name&gt;" (present|absent). An unknown fact maps to null.
     */
    public java.util.Map<String, String> getSystemFacts(List<String> facts) {
        // The list is sent as {"facts": [...]}; Map.of rejects a null list with
        // NullPointerException before any request is made. The TypeReference keeps the String
        // value type through conversion.
        return call("system/facts", java.util.Map.of("facts", facts),
                new TypeReference<java.util.Map<String, String>>() {});
    }

    // packages

    public AsyncTaskResult netInstallPackage(NetInstallPackageRequest request) {
        // Returns the task token at once while the install may still run, so its end has to be
        // read through getTaskStatus.
        return call("package/net_install", request, AsyncTaskResult.class);
    }

    public InstallPackageResult installPackage(InstallPackageRequest request) {
        return call("package/install", request, InstallPackageResult.class);
    }

    public UninstallPackageResult uninstallPackage(UninstallPackageRequest request) {
        return call("package/uninstall", request, UninstallPackageResult.class);
    }

    public GetPackageInfoResult getPackageInfo(UninstallPackageRequest request) {
        return call("package/info", request, GetPackageInfoResult.class);
    }

    // processes

    public GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request) {
        return call("process/info", request, GetProcessInfoResult.class);
    }

    public void stopProcess(StopProcessRequest request) {
        call("process/stop", request, Void.class);
    }

    // binlog service (async)

    public AsyncTaskResult deployBinlogServer(DeployBinlogServerRequest request) {
        // Each binlog operation returns an AsyncTaskResult, so a returned result only gives the
        // task token; whether the task ends well is read through getTaskStatus.
        return call("binlog/deploy", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult upgradeBinlogServer(UpgradeBinlogServerRequest request) {
        return call("binlog/upgrade", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult startBinlogServer(StartBinlogServerRequest request) {
        return call("binlog/start", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult cleanAllBinlogFiles(CleanBinlogFilesRequest request) {
        return call("binlog/clean_all", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult cleanBinlogSpecifiedDir(CleanBinlogFilesRequest request) {
        return call("binlog/clean_dir", request, AsyncTaskResult.class);
    }

    // log service

    public void logServiceInstallPrepareDirectories(LogServiceInstallRequest request) {
        call("logservice/prepare_directories", request, Void.class);
    }

    public Boolean checkLogServiceCluster(LogServiceBaseRequest request) {
        // Boxed result: null when the agent returns no data, unlike commandExists, which maps that
        // case to false.
        return call("logservice/check_cluster", request, Boolean.class);
    }

    public List<LogServiceServerInfo> showLogServiceServers(LogServiceShowServerRequest request) {
        // The TypeReference keeps the element type, so the list holds LogServiceServerInfo objects
        // rather than maps.
        return call("logservice/show_servers", request, new TypeReference<List<LogServiceServerInfo>>() {});
    }

    public List<LogServiceZoneInfo> showLogServiceZones(LogServiceShowZoneRequest request) {
        return call("logservice/show_zones", request, new TypeReference<List<LogServiceZoneInfo>>() {});
    }

    public LogServiceAccessPoint showLogServiceAccessPoint(LogServiceBaseRequest request) {
        return call("logservice/show_access_point", request, LogServiceAccessPoint.class);
    }

    public List<LogServiceParamInfo> listLogServiceParams(LogServiceBaseRequest request) {
        return call("logservice/list_params", request, new TypeReference<List<LogServiceParamInfo>>() {});
    }

    public AsyncTaskResult setLogServiceParam(LogServiceSetParamRequest request) {
        return call("logservice/set_param", request, AsyncTaskResult.class);
    }

    public LogServiceParamVersionStatus getLogServiceParamVersionStatus(LogServiceBaseRequest request) {
        return call("logservice/param_version_status", request, LogServiceParamVersionStatus.class);
    }

    public LogServiceRotateAccessKeyResult rotateLogServiceAccessKey(LogServiceRotateAccessKeyRequest request) {
        return call("logservice/rotate_access_key", request, LogServiceRotateAccessKeyResult.class);
    }

    public AsyncTaskResult bootstrapLogService(LogServiceBootstrapRequest request) {
        return call("logservice/bootstrap", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult startLogService(LogServiceStartRequest request) {
        return call("logservice/start", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult addLogServiceServer(LogServiceAddServerRequest request) {
        return call("logservice/add_server", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult deleteLogServiceServer(LogServiceDeleteServerRequest request) {
        return call("logservice/delete_server", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult addLogServiceZone(LogServiceAddZoneRequest request) {
        return call("logservice/add_zone", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult deleteLogServiceZone(LogServiceZoneNameRequest request) {
        return call("logservice/delete_zone", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult cleanLogServiceStorageDir(LogServiceCleanStorageDirRequest request) {
        return call("logservice/clean_storage_dir", request, AsyncTaskResult.class);
    }

    public AsyncTaskResult cleanLogServiceInstallDir(LogServiceCleanInstallDirRequest request) {
        return call("logservice/clean_install_dir", request, AsyncTaskResult.class);
    }

    // transport

    private <T> T call(String route, Object request, Class<T> type) {
        // Both overloads turn their type into a JavaType, so one method does the transport for
        // plain classes and generic types alike.
        return call(route, request, MAPPER.getTypeFactory().constructType(type));
    }

    private <T> T call(String route, Object request, TypeReference<T> type) {
        return call(route, request, MAPPER.getTypeFactory().constructType(type));
    }

    private <T> T call(String route, Object request, JavaType type) {
        String address = connectProperties.getHostAddress();
        Integer port = connectProperties.getHttpPort();
        URI uri = URI.create("http://" + formatHost(address) + ":" + port + API_PREFIX + route);
        HttpResponse<String> response;
        try {
            // A null request sends an empty JSON object. A serialization failure is a
            // JsonProcessingException, which is an IOException, and so is reported below as a
            // connect failure.
            String body = request == null ? "{}" : MAPPER.writeValueAsString(request);
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                    .timeout(connectProperties.getRequestTimeout())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            // Authentication is optional at both levels; without it the request carries no
            // Authorization header.
            HttpAuthentication auth = connectProperties.getAuthentication() == null ? null
                    : connectProperties.getAuthentication().getHttpAuth();
            if (auth != null && auth.getUsername() != null) {
                // Basic credentials are user:password in UTF-8, Base64-encoded; a null password is
                // sent as empty, e.g. user u gives "u:" and the header value Basic dTo=.
                String token = auth.getUsername() + ":" + (auth.getPassword() == null ? "" : auth.getPassword());
                builder.header("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
            }
            // Blocks until the response arrives or the request timeout passes;
            // HttpTimeoutException is an IOException and so lands in the connect-failure branch.
            response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Logged at warn with host and route, then rethrown; the thrown exception carries only
            // address, port and message.
            log.warn("agent call failed, host={}:{}, route={}: {}", address, port, route, e.toString());
            throw ErrorCodes.AGENT_CONNECT_FAILED.exception(address, port, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code higher up still sees the interrupt after it is
            // turned into an exception.
            Thread.currentThread().interrupt();
            throw ErrorCodes.AGENT_CONNECT_FAILED.exception(address, port, "interrupted");
        }
        JsonNode envelope;
        try {
            // The HTTP status is not checked before parsing: any status with a JSON envelope is
            // judged by its successful field, and the status shows up only in this error, when the
            // body is not JSON.
            envelope = MAPPER.readTree(response.body());
        } catch (IOException e) {
            throw ErrorCodes.COMMON_UNEXPECTED.exception(
                    String.format("agent %s:%s answered %s with status %d and no JSON", address, port, route,
                            response.statusCode()));
        }
        // Success needs successful to read as true; a missing field counts as false. path never
        // returns null, so a missing error or message gives empty text instead of failing.
        if (envelope == null || !envelope.path("successful").asBoolean(false)) {
            String message = envelope == null ? "" : envelope.path("error").path("message").asText("");
            log.warn("agent call {} on {}:{} failed: {}", route, address, port, message);
            throw ErrorCodes.COMMON_UNEXPECTED.exception(
                    String.format("agent %s:%s failed %s: %s", address, port, route, message));
        }
        JsonNode data = envelope.get("data");
        // Null comes back when data is absent or JSON null, and always for Void routes even if
        // data is present, so callers of boxed results must allow null.
        if (data == null || data.isNull() || type.getRawClass() == Void.class) {
            return null;
        }
        // convertValue maps the data tree onto the target type; a shape that does not fit throws
        // Jackson's IllegalArgumentException, which is not turned into an ErrorCodes exception
        // here.
        return MAPPER.convertValue(data, type);
    }

    private static String formatHost(String address) {
        // Only an address holding ':' and not already starting with '[' is wrapped, so IPv4
        // addresses and host names pass unchanged and a bracketed literal is not wrapped twice.
        return address != null && address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
    }
}
