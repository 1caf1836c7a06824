/*
 * Stand-in for the host agent (part of AgentStandIn): the table of routes the agent serves, each a function of
 * the host's state and the request body. The program's AgentExecutor posts to /api/v1/<route>. Parts that need
 * more routes (log service, binlog service) put them in a class of this package with a static registerAll() that
 * calls AgentRoutes.register, and call it at the end of the static block below. A route that throws answers
 * {"successful": false} with the exception's message. Async routes run their work with AgentHostState.submitTask
 * under the request's taskToken and answer {"taskToken": ...}; task/status reports the outcome.
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.stubs.agent.AgentHostState.InstalledPackage;
import com.veldevel.stubs.agent.AgentHostState.ProcessRecord;
import com.veldevel.stubs.agent.AgentHostState.TaskRecord;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class AgentRoutes {

    /** One route: reads the request body, acts on the host's state, returns the answer's data (or null). */
    @FunctionalInterface
    public interface Route {
        Object handle(AgentHostState host, JsonNode body);
    }

    /** A failure the agent reports to its caller. */
    public static class AgentError extends RuntimeException {
        public AgentError(String message) {
            super(message);
        }
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** name-version-release.os.arch.rpm */
    private static final Pattern RPM = Pattern.compile("^(.+)-([^-]+)-([^-]+)\\.([^.]+)\\.([^.]+)\\.rpm$");

    /** Limits the agent writes for a user, and the system's values where none are written. */
    private static final Map<String, String[]> RECOMMENDED_LIMITS = Map.of(
            "nofile", new String[] {"655350", "655350"},
            "nproc", new String[] {"655360", "655360"},
            "core", new String[] {"unlimited", "unlimited"},
            "stack", new String[] {"unlimited", "unlimited"});
    private static final Map<String, String[]> DEFAULT_LIMITS = Map.of(
            "nofile", new String[] {"1024", "4096"},
            "nproc", new String[] {"4096", "4096"},
            "core", new String[] {"0", "unlimited"},
            "stack", new String[] {"8192", "unlimited"});

    private AgentRoutes() {}

    public static void register(String name, Route route) {
        ROUTES.put(name, route);
    }

    public static Route get(String name) {
        return ROUTES.get(name);
    }

    static String text(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node == null || node.isNull() ? null : node.asText();
    }

    /** Fetches the package from the URL the program gave, as the agent does before installing it. */
    static void download(String url) {
        try {
            HttpResponse<Void> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) {
                throw new AgentError("download " + url + " failed: HTTP " + response.statusCode());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new AgentError("download " + url + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AgentError("download " + url + " interrupted");
        }
    }

    static String required(JsonNode body, String field) {
        String value = text(body, field);
        if (value == null || value.isBlank()) {
            throw new AgentError(field + " is required");
        }
        return value;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> packageInfo(InstalledPackage p) {
        return map("fullPackageName", p.fullPackageName(), "name", p.name(), "version", p.version(),
                "buildNumber", p.buildNumber(), "os", p.os(), "architecture", p.architecture());
    }

    private static Map<String, Object> processInfo(ProcessRecord p, boolean skipPorts) {
        return map("pid", p.pid(), "name", p.name(), "user", p.user(), "startCommand", p.command(),
                "ports", skipPorts ? null : p.ports());
    }

    private static List<ProcessRecord> matching(AgentHostState host, JsonNode find) {
        if (find == null || find.isNull()) {
            throw new AgentError("process is required");
        }
        String name = text(find, "name");
        String keyword = text(find, "keyword");
        JsonNode pid = find.get("pid");
        return host.processes().stream().filter(p -> {
            if (pid != null && !pid.isNull()) {
                return p.pid() == pid.asLong();
            }
            if (name != null) {
                return name.equals(p.name());
            }
            return keyword != null && p.command() != null && p.command().contains(keyword);
        }).collect(Collectors.toList());
    }

    static {
        // agent itself
        register("agent/status", (host, body) -> map("state", "RUNNING", "ready", true, "version", "4.2.2",
                "pid", 1, "services", Map.of()));
        register("agent/config/update", (host, body) -> {
            for (JsonNode item : body.path("configs")) {
                host.agentConfig.put(required(item, "key"), text(item, "value"));
            }
            return null;
        });
        register("agent/config/clear", (host, body) -> {
            for (JsonNode item : body.path("configs")) {
                String key = required(item, "key");
                synchronized (host.agentConfig) {
                    host.agentConfig.keySet().removeIf(k -> key.endsWith(".") ? k.startsWith(key) : k.equals(key));
                }
            }
            return null;
        });
        register("task/status", (host, body) -> {
            String token = required(body, "taskToken");
            TaskRecord task = host.tasks.get(token);
            if (task == null) {
                throw new AgentError("no task " + token);
            }
            return map("finished", task.finished, "success", task.success, "result", task.result, "err", task.err);
        });

        // host facts and system settings
        register("system/host_info", (host, body) -> map("hostname", host.system.get("hostname"),
                "os", host.system.get("os"), "architecture", host.system.get("architecture"),
                "cpuCount", Integer.valueOf(host.system.get("cpuCount")),
                "totalMemory", Long.valueOf(host.system.get("totalMemory")),
                "diskUsage", host.system.get("diskUsage")));
        register("system/clock_source/set", (host, body) -> {
            String source = required(body, "sourceType");
            if (!Set.of("tsc", "hpet", "acpi_pm", "kvm-clock", "arch_sys_counter").contains(source)) {
                throw new AgentError("clock source " + source + " not available");
            }
            host.system.put("clockSource", source);
            return null;
        });
        register("system/kernel_param/set", (host, body) -> {
            host.kernelParams.put(required(body, "paramKey"), required(body, "paramValue"));
            return null;
        });
        register("system/security_limit/set", (host, body) -> {
            String user = required(body, "userName");
            if (body.path("isReset").asBoolean(false)) {
                host.limits.remove(user);
            } else {
                host.limits.put(user, new ConcurrentHashMap<>(RECOMMENDED_LIMITS));
            }
            return map("isSkipped", false);
        });
        register("system/security_limit/get", (host, body) -> {
            String user = required(body, "userName");
            String option = required(body, "option");
            String[] value = host.limits.getOrDefault(user, Map.of()).get(option);
            if (value == null) {
                value = DEFAULT_LIMITS.get(option);
            }
            if (value == null) {
                throw new AgentError("unknown limit " + option);
            }
            return map("userName", user, "option", option,
                    "limitInfo", map("softValue", value[0], "hardValue", value[1]));
        });
        register("system/selinux/set", (host, body) -> {
            String state = required(body, "state");
            if (!Set.of("enforcing", "permissive", "disabled").contains(state)) {
                throw new AgentError("invalid selinux state " + state);
            }
            host.system.put("selinux", state);
            return null;
        });
        register("system/swap/set", (host, body) -> {
            String option = required(body, "newOption");
            if (!Set.of("on", "off").contains(option)) {
                throw new AgentError("invalid swap option " + option);
            }
            host.system.put("swap", option);
            return null;
        });
        register("system/thp/set", (host, body) -> {
            String option = body.path("reset").asBoolean(false) ? "always" : required(body, "newOption");
            if (!Set.of("always", "madvise", "never").contains(option)) {
                throw new AgentError("invalid transparent hugepage option " + option);
            }
            host.system.put("thp", option);
            return null;
        });
        register("system/service/start", (host, body) -> {
            host.services.put(required(body, "serviceName"), true);
            return null;
        });
        register("system/service/stop", (host, body) -> {
            host.services.put(required(body, "serviceName"), false);
            return null;
        });
        register("system/user/create", (host, body) -> {
            String user = required(body, "userName");
            Map<String, String> existing = host.users.get(user);
            if (existing != null) {
                return null;
            }
            Map<String, String> info = new LinkedHashMap<>();
            info.put("uid", text(body, "uid"));
            info.put("gid", text(body, "gid"));
            info.put("homeDir", text(body, "homeDir"));
            info.put("group", text(body, "groupName"));
            host.users.put(user, info);
            host.makeDirectories(text(body, "homeDir"));
            return null;
        });
        register("system/command/exists", (host, body) -> host.commands.contains(required(body, "command")));

        // packages
        register("package/net_install", (host, body) -> {
            String name = required(body, "name");
            String command = text(body, "relatedCommand");
            String token = host.submitTask(null, () -> {
                boolean installed = host.packages().stream().anyMatch(p -> p.name().equals(name));
                if (!installed) {
                    host.packages.add(new InstalledPackage(name, name, "repo", null, host.system.get("os"),
                            host.system.get("architecture"), null));
                }
                host.commands.add(command != null ? command : name);
                return map("changed", !installed);
            });
            return map("taskToken", token);
        });
        register("package/install", (host, body) -> {
            String fileName = required(body, "fileName");
            download(required(body, "packageUrl"));
            Matcher m = RPM.matcher(fileName);
            if (!m.matches()) {
                throw new AgentError(fileName + " is not an rpm package file name");
            }
            String installPath = text(body, "installPath");
            boolean force = body.path("force").asBoolean(false);
            String full = fileName.substring(0, fileName.length() - ".rpm".length());
            InstalledPackage pkg = new InstalledPackage(full, m.group(1), m.group(2), m.group(3), m.group(4),
                    m.group(5), installPath);
            boolean changed;
            synchronized (host.packages) {
                InstalledPackage same = host.packages.stream()
                        .filter(p -> p.name().equals(pkg.name()) && java.util.Objects.equals(p.installPath(),
                                installPath))
                        .findFirst().orElse(null);
                if (same != null && same.fullPackageName().equals(full) && !force) {
                    changed = false;
                } else {
                    if (same != null) {
                        host.packages.remove(same);
                    }
                    host.packages.add(pkg);
                    changed = true;
                }
            }
            host.makeDirectories(installPath);
            return map("changed", changed, "packageInfo", packageInfo(pkg));
        });
        register("package/uninstall", (host, body) -> {
            String name = required(body, "name");
            String installPath = text(body, "installPath");
            boolean changed;
            synchronized (host.packages) {
                changed = host.packages.removeIf(p -> p.name().equals(name)
                        && (installPath == null || installPath.equals(p.installPath())));
            }
            return map("changed", changed);
        });
        register("package/info", (host, body) -> {
            String name = required(body, "name");
            List<Object> infos = new ArrayList<>();
            host.packages().stream().filter(p -> p.name().equals(name)).forEach(p -> infos.add(packageInfo(p)));
            return map("packageInfoList", infos);
        });

        // processes
        register("process/info", (host, body) -> {
            String name = required(body, "processName");
            boolean skipPorts = body.path("skipPorts").asBoolean(false);
            List<Object> infos = host.processes().stream().filter(p -> name.equals(p.name()))
                    .map(p -> processInfo(p, skipPorts)).collect(Collectors.toList());
            return map("processInfoList", infos);
        });
        register("process/stop", (host, body) -> {
            for (ProcessRecord p : matching(host, body.get("process"))) {
                host.processes.remove(p.pid());
            }
            return null;
        });

        // routes of other parts (log service, binlog service) are registered here
        LogServiceRoutes.registerAll();
        SystemFactRoutes.registerAll();
        BinlogRoutes.registerAll();
    }
}
