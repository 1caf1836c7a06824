/*
 * Stand-in for the log service (oblogservice) as the host agent reaches it (part of AgentStandIn): the agent's
 * logservice/* routes. A log service cluster spans hosts, so the clusters live in one table shared by all
 * stand-in hosts of this process, keyed by the cluster id the servers were started with; each host keeps in its
 * extensions the server it runs (address, cluster id, install path). A server is up while an "oblogservice"
 * process runs on its host. The agent's command line reaches the cluster through the local server, so the
 * cluster queries fail on a host whose server is not running. Clusters keep their zones, servers, lm leader,
 * parameters (with a parameter version that every change raises) and the object store access key.
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LogServiceRoutes {

    static final String PROCESS_NAME = "oblogservice";
    private static final String LOCAL_SERVER = "logservice.server";

    /** What a host's agent knows of the log service server it started. */
    public static final class LocalServer {
        final long clusterId;
        final String address;
        final String installPath;
        final String runUser;
        final JsonNode arguments;

        LocalServer(long clusterId, String address, String installPath, String runUser, JsonNode arguments) {
            this.clusterId = clusterId;
            this.address = address;
            this.installPath = installPath;
            this.runUser = runUser;
            this.arguments = arguments;
        }
    }

    /** One member server of a cluster. */
    static final class Member {
        final long lnId;
        final String zone;

        Member(long lnId, String zone) {
            this.lnId = lnId;
            this.zone = zone;
        }
    }

    /** A parameter value with its times in microseconds. */
    static final class Param {
        final String value;
        final long createTime;
        final long modifyTime;

        Param(String value, long createTime, long modifyTime) {
            this.value = value;
            this.createTime = createTime;
            this.modifyTime = modifyTime;
        }
    }

    /** A bootstrapped log service cluster. */
    public static final class Cluster {
        final long id;
        final Map<String, String> zones = new LinkedHashMap<>();
        final Map<String, Member> servers = new LinkedHashMap<>();
        final Map<String, Param> params = new LinkedHashMap<>();
        String objectStoreUrl;
        String leader;
        int paramVersion = 1;

        Cluster(long id) {
            this.id = id;
        }

        public synchronized String leader() {
            return leader;
        }

        public synchronized List<String> servers() {
            return new ArrayList<>(servers.keySet());
        }

        public synchronized String param(String name) {
            Param p = params.get(name);
            return p == null ? null : p.value;
        }

        public synchronized String objectStoreUrl() {
            return objectStoreUrl;
        }
    }

    private static final Map<Long, Cluster> CLUSTERS = new ConcurrentHashMap<>();
    /** server address -> the host running it */
    private static final Map<String, AgentHostState> SERVER_HOSTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_LN_ID = new AtomicLong(1);

    /** Parameters a new cluster starts with (besides the version parameters the cluster keeps itself). */
    private static final Map<String, String> DEFAULT_PARAMS = Map.of(
            "enable_syslog_recycle", "true",
            "max_syslog_file_count", "100",
            "log_disk_utilization_threshold", "80",
            "upload_parallelism", "4");

    private LogServiceRoutes() {}

    /** The cluster started with this id, or null. */
    public static Cluster cluster(long clusterId) {
        return CLUSTERS.get(clusterId);
    }

    private static long micros() {
        return System.currentTimeMillis() * 1000L;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean running(AgentHostState host) {
        return host != null && host.processes().stream().anyMatch(p -> PROCESS_NAME.equals(p.name()));
    }

    private static boolean active(String address) {
        return running(SERVER_HOSTS.get(address));
    }

    private static LocalServer local(AgentHostState host) {
        return (LocalServer) host.extensions.get(LOCAL_SERVER);
    }

    /** The cluster reached through this host's running server. */
    private static Cluster reach(AgentHostState host) {
        LocalServer local = local(host);
        if (local == null) {
            throw new AgentRoutes.AgentError("no log service server on " + host.address());
        }
        if (!running(host)) {
            throw new AgentRoutes.AgentError("log service server " + local.address + " is not running");
        }
        Cluster cluster = CLUSTERS.get(local.clusterId);
        if (cluster == null) {
            throw new AgentRoutes.AgentError("log service cluster " + local.clusterId + " is not bootstrapped");
        }
        return cluster;
    }

    private static String async(AgentHostState host, JsonNode body, java.util.function.Supplier<Object> work) {
        return host.submitTask(AgentRoutes.text(body, "taskToken"), work);
    }

    private static void putParam(Cluster c, String name, String value) {
        Param old = c.params.get(name);
        long now = micros();
        c.params.put(name, new Param(value, old == null ? now : old.createTime, now));
    }

    /** Every change of the cluster's parameters raises its parameter version. */
    private static void bumpParamVersion(Cluster c) {
        c.paramVersion++;
        putParam(c, "param_version", String.valueOf(c.paramVersion));
    }

    private static String withAccessKey(String url, String accessId, String accessKey) {
        int q = url.indexOf('?');
        StringBuilder out = new StringBuilder(q < 0 ? url : url.substring(0, q)).append('?');
        List<String> parts = new ArrayList<>();
        if (q >= 0) {
            for (String kv : url.substring(q + 1).split("&")) {
                if (kv.startsWith("access_id=")) {
                    kv = "access_id=" + accessId;
                } else if (kv.startsWith("access_key=")) {
                    kv = "access_key=" + accessKey;
                }
                parts.add(kv);
            }
        }
        return out.append(String.join("&", parts)).toString();
    }

    /** The leader, moved to the first active server when the leader is down. */
    private static String leader(Cluster c) {
        if (c.leader == null || !active(c.leader) || !c.servers.containsKey(c.leader)) {
            c.servers.keySet().stream().filter(LogServiceRoutes::active).findFirst().ifPresent(a -> c.leader = a);
        }
        return c.leader;
    }

    static void registerAll() {
        AgentRoutes.register("logservice/prepare_directories", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            host.makeDirectories(installPath + "/etc");
            host.makeDirectories(installPath + "/log");
            host.makeDirectories(installPath + "/run");
            host.makeDirectories(AgentRoutes.text(body, "logDiskPath"));
            return null;
        });
        AgentRoutes.register("logservice/start", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            boolean withArguments = body.path("withArguments").asBoolean(false);
            String token = async(host, body, () -> {
                if (host.packages().stream().noneMatch(p -> PROCESS_NAME.equals(p.name()))) {
                    throw new AgentRoutes.AgentError("oblogservice is not installed on " + host.address());
                }
                LocalServer previous = local(host);
                JsonNode args = withArguments ? body.get("arguments") : previous == null ? null : previous.arguments;
                if (args == null || args.isNull()) {
                    throw new AgentRoutes.AgentError("no start arguments for the log service on " + host.address());
                }
                String address = AgentRoutes.required(args, "localIp") + ":" + args.path("svrPort").asInt();
                if (running(host)) {
                    return null;
                }
                LocalServer server = new LocalServer(args.path("clusterId").asLong(), address, installPath,
                        AgentRoutes.text(body, "runUser"), args);
                host.extensions.put(LOCAL_SERVER, server);
                SERVER_HOSTS.put(address, host);
                host.startProcess(PROCESS_NAME, installPath + "/bin/oblogservice --cluster_id "
                        + server.clusterId + " --addr " + address + " " + args.path("optionString").asText(""),
                        server.runUser, List.of(args.path("svrPort").asInt(), args.path("webPort").asInt()));
                return null;
            });
            return map("taskToken", token);
        });
        AgentRoutes.register("logservice/bootstrap", (host, body) -> {
            String token = async(host, body, () -> {
                LocalServer local = local(host);
                if (local == null || !running(host)) {
                    throw new AgentRoutes.AgentError("log service server on " + host.address() + " is not running");
                }
                if (CLUSTERS.containsKey(local.clusterId)) {
                    throw new AgentRoutes.AgentError("log service cluster " + local.clusterId + " exists");
                }
                Cluster c = new Cluster(local.clusterId);
                synchronized (c) {
                    for (JsonNode node : body.path("nodes")) {
                        String address = AgentRoutes.required(node, "serverAddress");
                        if (!active(address)) {
                            throw new AgentRoutes.AgentError("log service server " + address + " is not running");
                        }
                        c.zones.putIfAbsent(AgentRoutes.required(node, "zoneName"),
                                AgentRoutes.text(node, "regionName"));
                        c.servers.put(address, new Member(NEXT_LN_ID.getAndIncrement(),
                                AgentRoutes.text(node, "zoneName")));
                    }
                    if (c.servers.isEmpty()) {
                        throw new AgentRoutes.AgentError("no nodes to bootstrap");
                    }
                    c.objectStoreUrl = AgentRoutes.required(body, "objectStoreUrl");
                    c.leader = c.servers.keySet().iterator().next();
                    DEFAULT_PARAMS.forEach((k, v) -> putParam(c, k, v));
                    putParam(c, "min_oblogservice_version", "1.3.0");
                    putParam(c, "object_store_url", c.objectStoreUrl);
                    putParam(c, "param_version", String.valueOf(c.paramVersion));
                }
                CLUSTERS.put(c.id, c);
                return map("lmLeader", c.leader);
            });
            return map("taskToken", token);
        });
        AgentRoutes.register("logservice/check_cluster", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                return c.servers.keySet().stream().allMatch(LogServiceRoutes::active);
            }
        });
        AgentRoutes.register("logservice/show_servers", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                String leader = leader(c);
                List<Object> out = new ArrayList<>();
                c.servers.forEach((address, m) -> out.add(map("serverAddr", address, "zoneName", m.zone,
                        "status", active(address) ? "ACTIVE" : "INACTIVE", "isLm", address.equals(leader))));
                return out;
            }
        });
        AgentRoutes.register("logservice/show_zones", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                List<Object> out = new ArrayList<>();
                c.zones.forEach((zone, region) -> {
                    boolean up = c.servers.entrySet().stream()
                            .anyMatch(e -> e.getValue().zone.equals(zone) && active(e.getKey()));
                    out.add(map("zoneName", zone, "regionName", region, "status", up ? "ACTIVE" : "INACTIVE"));
                });
                return out;
            }
        });
        AgentRoutes.register("logservice/show_access_point", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                return map("lmLeader", leader(c), "servers", new ArrayList<>(c.servers.keySet()));
            }
        });
        AgentRoutes.register("logservice/list_params", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                List<Object> out = new ArrayList<>();
                c.params.forEach((name, p) -> out.add(map("name", name, "value", p.value,
                        "createTime", p.createTime, "modifyTime", p.modifyTime)));
                return out;
            }
        });
        AgentRoutes.register("logservice/set_param", (host, body) -> {
            Cluster c = reach(host);
            String name = AgentRoutes.required(body, "name");
            String value = AgentRoutes.text(body, "value");
            return map("taskToken", async(host, body, () -> {
                synchronized (c) {
                    if (!c.params.containsKey(name)) {
                        throw new AgentRoutes.AgentError("unknown parameter " + name);
                    }
                    putParam(c, name, value);
                    bumpParamVersion(c);
                }
                return null;
            }));
        });
        AgentRoutes.register("logservice/rotate_access_key", (host, body) -> {
            Cluster c = reach(host);
            String accessId = AgentRoutes.required(body, "newAccessKeyId");
            String accessKey = AgentRoutes.required(body, "newAccessKeySecret");
            synchronized (c) {
                c.objectStoreUrl = withAccessKey(c.objectStoreUrl, accessId, accessKey);
                putParam(c, "object_store_url", c.objectStoreUrl);
                bumpParamVersion(c);
                return map("newParamVersion", c.paramVersion);
            }
        });
        AgentRoutes.register("logservice/param_version_status", (host, body) -> {
            Cluster c = reach(host);
            synchronized (c) {
                List<Object> lns = new ArrayList<>();
                c.servers.forEach((address, m) -> {
                    boolean up = active(address);
                    lns.add(map("lnId", m.lnId, "svrAddr", address, "status", up ? "ACTIVE" : "INACTIVE",
                            "lastReportedParamVersion", up ? c.paramVersion : c.paramVersion - 1));
                });
                return map("currentParamVersion", c.paramVersion, "lnStatuses", lns);
            }
        });
        AgentRoutes.register("logservice/add_server", (host, body) -> {
            Cluster c = reach(host);
            String address = AgentRoutes.required(body, "serverAddr");
            String zone = AgentRoutes.required(body, "zoneName");
            return map("taskToken", async(host, body, () -> {
                synchronized (c) {
                    if (!c.zones.containsKey(zone)) {
                        throw new AgentRoutes.AgentError("zone " + zone + " is not in the log service cluster");
                    }
                    if (!active(address)) {
                        throw new AgentRoutes.AgentError("log service server " + address + " is not running");
                    }
                    c.servers.putIfAbsent(address, new Member(NEXT_LN_ID.getAndIncrement(), zone));
                }
                return null;
            }));
        });
        AgentRoutes.register("logservice/delete_server", (host, body) -> {
            Cluster c = reach(host);
            String address = AgentRoutes.required(body, "serverAddr");
            return map("taskToken", async(host, body, () -> {
                synchronized (c) {
                    if (c.servers.remove(address) == null) {
                        throw new AgentRoutes.AgentError("log service server " + address + " is not in the cluster");
                    }
                    if (address.equals(c.leader)) {
                        c.leader = null;
                        leader(c);
                    }
                }
                return null;
            }));
        });
        AgentRoutes.register("logservice/add_zone", (host, body) -> {
            Cluster c = reach(host);
            String zone = AgentRoutes.required(body, "zoneName");
            String region = AgentRoutes.text(body, "regionName");
            return map("taskToken", async(host, body, () -> {
                synchronized (c) {
                    c.zones.putIfAbsent(zone, region);
                }
                return null;
            }));
        });
        AgentRoutes.register("logservice/delete_zone", (host, body) -> {
            Cluster c = reach(host);
            String zone = AgentRoutes.required(body, "zoneName");
            return map("taskToken", async(host, body, () -> {
                synchronized (c) {
                    if (c.servers.values().stream().anyMatch(m -> m.zone.equals(zone))) {
                        throw new AgentRoutes.AgentError("zone " + zone + " still has servers");
                    }
                    c.zones.remove(zone);
                }
                return null;
            }));
        });
        AgentRoutes.register("logservice/clean_storage_dir", (host, body) -> {
            String logDiskPath = AgentRoutes.text(body, "logDiskPath");
            return map("taskToken", async(host, body, () -> {
                if (running(host)) {
                    throw new AgentRoutes.AgentError("log service is still running on " + host.address());
                }
                host.removeDirectory(logDiskPath);
                return null;
            }));
        });
        AgentRoutes.register("logservice/clean_install_dir", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            return map("taskToken", async(host, body, () -> {
                if (running(host)) {
                    throw new AgentRoutes.AgentError("log service is still running on " + host.address());
                }
                host.removeDirectory(installPath);
                LocalServer local = local(host);
                if (local != null) {
                    host.extensions.remove(LOCAL_SERVER);
                    SERVER_HOSTS.remove(local.address, host);
                    if (SERVER_HOSTS.values().stream().map(LogServiceRoutes::local)
                            .noneMatch(l -> l != null && l.clusterId == local.clusterId)) {
                        CLUSTERS.remove(local.clusterId);
                    }
                }
                return null;
            }));
        });
    }
}
