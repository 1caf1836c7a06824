/*
 * Stand-in for the binlog service as the program reaches it over SQL: one MySQL-protocol endpoint
 * per binlog server, on the server host's address and port 2983 (-Dstubs.binlog.port), answering the commands
 * the program's JdbcBinlogOperator sends (SHOW NODES, CREATE/DROP BINLOG, CREATE/DROP/START/STOP BINLOG
 * INSTANCE, SHOW BINLOG INSTANCES/STATUS/DUMPLIST, SHOW VARIABLES, ALTER BINLOG INSTANCE … SET, SWITCH MASTER)
 * and the session statements the MariaDB driver sends at connect. The host agent stand-in starts an endpoint
 * when it starts a binlog server on a host (BinlogRoutes); the endpoint answers only while that host runs a
 * "logproxy" process. Servers deployed with the same metadb form one binlog cluster (Cluster, in memory):
 * nodes, tenant binlogs with their instances (each a "binlog_instance" process on its node's host), the
 * master of each tenant, instance variables, dump connections and the history of every instance ever made.
 */
package com.veldevel.stubs.binlog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.stubs.agent.AgentHostState;
import com.veldevel.stubs.binlog.MysqlWireServer.Result;
import com.veldevel.stubs.binlog.MysqlWireServer.SqlError;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class BinlogServiceStandIn {

    public static final String SERVER_PROCESS = "logproxy";
    public static final String INSTANCE_PROCESS = "binlog_instance";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Variables a new instance starts with (besides the expire settings given at creation). */
    private static final Map<String, String> DEFAULT_VARIABLES = Map.of(
            "throttle_dump_rps", "0", "throttle_dump_iops", "0", "throttle_convert_rps", "0",
            "throttle_convert_iops", "0", "binlog_checksum", "CRC32");

    /** One binlog server: the host it runs on and its install path. */
    public static final class Node {
        final String id;
        final AgentHostState host;
        final int port;
        volatile String installPath;

        Node(String id, AgentHostState host, int port, String installPath) {
            this.id = id;
            this.host = host;
            this.port = port;
            this.installPath = installPath;
        }

        public boolean online() {
            return host.processes().stream().anyMatch(p -> SERVER_PROCESS.equals(p.name()));
        }
    }

    /** One binlog instance of a tenant. */
    public static final class Instance {
        public final String name;
        public final String obCluster;
        public final String obTenant;
        final String ip;
        final int port;
        volatile String state = "Running";
        volatile boolean dropped;
        final Map<String, String> variables = new ConcurrentHashMap<>();
        /** Dump connections: id -> (user, host, realHost, position). */
        public final Map<String, String[]> dumps = new ConcurrentHashMap<>();

        Instance(String name, String obCluster, String obTenant, String ip, int port) {
            this.name = name;
            this.obCluster = obCluster;
            this.obTenant = obTenant;
            this.ip = ip;
            this.port = port;
        }

        public String state() {
            return state;
        }

        public Map<String, String> variables() {
            return variables;
        }
    }

    /** The binlog of one tenant. */
    static final class TenantBinlog {
        final String obCluster;
        final String obTenant;
        final String clusterUrl;
        final Long startScn;
        volatile String master;

        TenantBinlog(String obCluster, String obTenant, String clusterUrl, Long startScn) {
            this.obCluster = obCluster;
            this.obTenant = obTenant;
            this.clusterUrl = clusterUrl;
            this.startScn = startScn;
        }
    }

    /** Servers that share one metadb. */
    public static final class Cluster {
        final String key;
        final Map<String, Node> nodes = new ConcurrentHashMap<>();
        final Map<String, TenantBinlog> tenants = new ConcurrentHashMap<>();
        final Map<String, Instance> instances = new ConcurrentHashMap<>();
        final List<Instance> history = new ArrayList<>();

        Cluster(String key) {
            this.key = key;
        }

        public Instance instance(String name) {
            return instances.get(name);
        }

        public List<Instance> instances() {
            return new ArrayList<>(instances.values());
        }
    }

    private static final Map<String, Cluster> CLUSTERS = new ConcurrentHashMap<>();
    /** host address -> its cluster */
    private static final Map<String, Cluster> HOST_CLUSTERS = new ConcurrentHashMap<>();
    private static final Map<String, MysqlWireServer> ENDPOINTS = new ConcurrentHashMap<>();

    private BinlogServiceStandIn() {}

    public static int port() {
        return Integer.getInteger("stubs.binlog.port", 2983);
    }

    /** Joins the host's server to the cluster of this metadb (from a deploy). */
    public static synchronized void join(String metadbKey, AgentHostState host, String installPath) {
        leave(host);
        Cluster cluster = CLUSTERS.computeIfAbsent(metadbKey, Cluster::new);
        cluster.nodes.put(host.address(), new Node(host.address() + ":" + port(), host, port(), installPath));
        HOST_CLUSTERS.put(host.address(), cluster);
    }

    /** Removes the host's server from its cluster (files cleaned); the cluster goes with its last server. */
    public static synchronized void leave(AgentHostState host) {
        Cluster cluster = HOST_CLUSTERS.remove(host.address());
        if (cluster != null) {
            cluster.nodes.remove(host.address());
            if (cluster.nodes.isEmpty()) {
                CLUSTERS.remove(cluster.key);
            }
        }
        MysqlWireServer endpoint = ENDPOINTS.remove(host.address());
        if (endpoint != null) {
            endpoint.close();
        }
    }

    /** The cluster the host's server belongs to, or null. */
    public static Cluster clusterOf(String hostAddress) {
        return HOST_CLUSTERS.get(hostAddress);
    }

    /** Makes sure the host's SQL endpoint listens (the endpoint answers while logproxy runs). */
    public static synchronized void ensureEndpoint(AgentHostState host) {
        if (ENDPOINTS.containsKey(host.address())) {
            return;
        }
        try {
            ENDPOINTS.put(host.address(), new MysqlWireServer(host.address(), port(), "5.7.25-oblogproxy-standin",
                    new MysqlWireServer.QueryHandler() {
                        @Override
                        public Result query(String sql) {
                            return BinlogServiceStandIn.query(host, sql);
                        }

                        @Override
                        public boolean accepting() {
                            return host.processes().stream().anyMatch(p -> SERVER_PROCESS.equals(p.name()));
                        }
                    }));
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + host.address() + ":" + port(), e);
        }
    }

    // ---- SQL ----

    private static final String ID = "`((?:[^`]|``)*)`";
    private static final String VAL = "('(?:[^'\\\\]|\\\\.|'')*'|-?\\d+(?:\\.\\d+)?|NULL)";
    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern SHOW_NODES = Pattern.compile("SHOW\\s+NODES", F);
    private static final Pattern CREATE_BINLOG = Pattern.compile("CREATE\\s+BINLOG\\s+FOR\\s+TENANT\\s+" + ID + "\\."
            + ID + "\\s+TO\\s+USER\\s+" + ID + "\\s+PASSWORD\\s+" + ID + "\\s*(?:FROM\\s+" + VAL + ")?\\s*WITH\\s+"
            + "CLUSTER\\s+URL\\s+" + VAL + "(.*)", F);
    private static final Pattern CREATE_OPTION = Pattern.compile(",\\s*(REPLICATE\\s+NUM|binlog_expire_logs_seconds"
            + "\\s*=|binlog_expire_logs_size\\s*=)\\s*" + VAL, F);
    private static final Pattern DROP_BINLOG = Pattern.compile("DROP\\s+BINLOG\\s+FOR\\s+TENANT\\s+" + ID + "\\."
            + ID, F);
    private static final Pattern DROP_INSTANCE = Pattern.compile("DROP\\s+BINLOG\\s+INSTANCE\\s+" + ID
            + "(\\s+FORCE)?", F);
    private static final Pattern SHOW_STATUS = Pattern.compile("SHOW\\s+BINLOG\\s+STATUS\\s+FOR\\s+TENANT\\s+" + ID
            + "\\." + ID, F);
    private static final Pattern CREATE_INSTANCE = Pattern.compile("CREATE\\s+BINLOG\\s+INSTANCE\\s+" + ID
            + "\\s+FOR\\s+" + ID + "\\." + ID + "\\s+CLUSTER_URL\\s*=\\s*" + ID + "\\s*,\\s*CLUSTER_USER\\s*=\\s*" + ID
            + "\\s*,\\s*CLUSTER_PASSWORD\\s*=\\s*" + ID + "\\s*,\\s*IP\\s*=\\s*" + ID, F);
    private static final Pattern START_STOP = Pattern.compile("(START|STOP)\\s+BINLOG\\s+INSTANCE\\s+" + ID, F);
    private static final Pattern SHOW_INSTANCES = Pattern.compile("SHOW\\s+(HISTORY\\s+)?BINLOG\\s+INSTANCES", F);
    private static final Pattern SHOW_INSTANCE = Pattern.compile("SHOW\\s+BINLOG\\s+INSTANCE\\s+" + ID, F);
    private static final Pattern SHOW_INSTANCES_FOR = Pattern.compile("SHOW\\s+BINLOG\\s+INSTANCES\\s+FOR\\s+" + ID
            + "\\." + ID, F);
    private static final Pattern SHOW_VARIABLES = Pattern.compile("SHOW\\s+VARIABLES\\s+(?:LIKE\\s+" + ID + "\\s+)?"
            + "FOR\\s+INSTANCE\\s+" + VAL, F);
    private static final Pattern ALTER_INSTANCE = Pattern.compile("ALTER\\s+BINLOG\\s+INSTANCE\\s+" + ID
            + "\\s+SET\\s+" + ID + "\\s*=\\s*" + VAL, F);
    private static final Pattern DUMPLIST = Pattern.compile("SHOW\\s+BINLOG\\s+DUMPLIST\\s+FOR\\s+INSTANCE\\s+" + ID,
            F);
    private static final Pattern SWITCH_MASTER = Pattern.compile("SWITCH\\s+MASTER\\s+INSTANCE\\s+TO\\s+" + ID
            + "\\s+FOR\\s+TENANT\\s+" + ID + "\\." + ID + "(\\s+FULL)?", F);
    private static final Pattern SELECT_VARS = Pattern.compile("SELECT\\s+(@@.*)", F);

    private static final List<String> INSTANCE_COLUMNS = List.of("name", "ob_cluster", "ob_tenant", "ip", "port",
            "state", "convert_running", "convert_delay", "convert_rps");

    static Result query(AgentHostState host, String rawSql) {
        String sql = rawSql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (sql.regionMatches(true, 0, "SET ", 0, 4) || sql.equalsIgnoreCase("COMMIT")
                || sql.equalsIgnoreCase("ROLLBACK")) {
            return Result.ok(0);
        }
        Matcher m = SELECT_VARS.matcher(sql);
        if (m.matches()) {
            return sessionVariables(m.group(1));
        }
        if (sql.matches("(?i)SELECT\\s+1")) {
            return Result.rows(List.of("1"), List.of(List.of("1")));
        }
        Cluster cluster = HOST_CLUSTERS.get(host.address());
        if (cluster == null) {
            throw new SqlError(2013, "binlog server on " + host.address() + " is not deployed");
        }
        synchronized (cluster) {
            return command(cluster, sql);
        }
    }

    private static Result command(Cluster cluster, String sql) {
        Matcher m;
        if (SHOW_NODES.matcher(sql).matches()) {
            List<List<String>> rows = new ArrayList<>();
            for (Node node : cluster.nodes.values()) {
                rows.add(List.of(node.id, node.host.address(), String.valueOf(node.port),
                        node.online() ? "ONLINE" : "OFFLINE", json(metric(cluster, node))));
            }
            return Result.rows(List.of("id", "ip", "port", "state", "metric"), rows);
        }
        if ((m = CREATE_BINLOG.matcher(sql)).matches()) {
            return createBinlog(cluster, m);
        }
        if ((m = DROP_BINLOG.matcher(sql)).matches()) {
            TenantBinlog tenant = cluster.tenants.remove(key(id(m.group(1)), id(m.group(2))));
            if (tenant == null) {
                throw new SqlError(1105, "no binlog for tenant " + id(m.group(1)) + "." + id(m.group(2)));
            }
            for (Instance instance : tenantInstances(cluster, tenant)) {
                drop(cluster, instance);
            }
            return Result.ok(0);
        }
        if ((m = DROP_INSTANCE.matcher(sql)).matches()) {
            Instance instance = instance(cluster, id(m.group(1)));
            drop(cluster, instance);
            TenantBinlog tenant = cluster.tenants.get(key(instance.obCluster, instance.obTenant));
            if (tenant != null && instance.name.equals(tenant.master)) {
                tenant.master = tenantInstances(cluster, tenant).stream().map(i -> i.name).findFirst().orElse(null);
            }
            return Result.ok(0);
        }
        if ((m = SHOW_STATUS.matcher(sql)).matches()) {
            TenantBinlog tenant = cluster.tenants.get(key(id(m.group(1)), id(m.group(2))));
            if (tenant == null) {
                return Result.rows(List.of("cluster", "tenant", "status"), List.of());
            }
            return Result.rows(List.of("cluster", "tenant", "status"),
                    List.of(List.of(tenant.obCluster, tenant.obTenant, json(status(cluster, tenant)))));
        }
        if ((m = CREATE_INSTANCE.matcher(sql)).matches()) {
            String name = id(m.group(1));
            TenantBinlog tenant = cluster.tenants.get(key(id(m.group(2)), id(m.group(3))));
            if (tenant == null) {
                throw new SqlError(1105, "no binlog for tenant " + id(m.group(2)) + "." + id(m.group(3)));
            }
            if (cluster.history.stream().anyMatch(i -> i.name.equals(name))) {
                throw new SqlError(1105, "binlog instance " + name + " already exists");
            }
            Node node = cluster.nodes.get(id(m.group(7)));
            if (node == null || !node.online()) {
                throw new SqlError(1105, "no online binlog server at " + id(m.group(7)));
            }
            Instance reference = tenantInstances(cluster, tenant).stream().findFirst().orElse(null);
            Instance instance = addInstance(cluster, tenant, name, node);
            if (reference != null) {
                instance.variables.put("binlog_expire_logs_seconds",
                        reference.variables.get("binlog_expire_logs_seconds"));
                instance.variables.put("binlog_expire_logs_size", reference.variables.get("binlog_expire_logs_size"));
            }
            return Result.ok(1);
        }
        if ((m = START_STOP.matcher(sql)).matches()) {
            Instance instance = instance(cluster, id(m.group(2)));
            Node node = cluster.nodes.get(instance.ip);
            if (m.group(1).equalsIgnoreCase("START")) {
                instance.state = "Running";
                if (node != null) {
                    node.host.startProcess(INSTANCE_PROCESS, command(node, instance), null, List.of());
                }
            } else {
                instance.state = "Stop";
                if (node != null) {
                    stopProcess(node.host, instance.name);
                }
            }
            return Result.ok(0);
        }
        if ((m = SHOW_INSTANCES_FOR.matcher(sql)).matches()) {
            TenantBinlog tenant = cluster.tenants.get(key(id(m.group(1)), id(m.group(2))));
            List<Instance> list = tenant == null ? List.of() : tenantInstances(cluster, tenant);
            return instanceRows(list);
        }
        if ((m = SHOW_INSTANCES.matcher(sql)).matches()) {
            return instanceRows(m.group(1) == null ? sorted(cluster.instances.values())
                    : new ArrayList<>(cluster.history));
        }
        if ((m = SHOW_INSTANCE.matcher(sql)).matches()) {
            Instance instance = cluster.instances.get(id(m.group(1)));
            return instanceRows(instance == null ? List.of() : List.of(instance));
        }
        if ((m = SHOW_VARIABLES.matcher(sql)).matches()) {
            Instance instance = instance(cluster, literal(m.group(2)));
            Pattern like = m.group(1) == null ? null : likePattern(id(m.group(1)));
            List<List<String>> rows = new ArrayList<>();
            new java.util.TreeMap<>(instance.variables).forEach((name, value) -> {
                if (like == null || like.matcher(name).matches()) {
                    rows.add(List.of(name, value));
                }
            });
            return Result.rows(List.of("Variable_name", "Value"), rows);
        }
        if ((m = ALTER_INSTANCE.matcher(sql)).matches()) {
            Instance instance = instance(cluster, id(m.group(1)));
            String name = id(m.group(2));
            if (!instance.variables.containsKey(name)) {
                throw new SqlError(1193, "Unknown system variable '" + name + "'");
            }
            instance.variables.put(name, literal(m.group(3)));
            return Result.ok(0);
        }
        if ((m = DUMPLIST.matcher(sql)).matches()) {
            Instance instance = instance(cluster, id(m.group(1)));
            List<List<String>> rows = new ArrayList<>();
            // Each dump connection reports a time, delay, event counts and rates of zero, and only
            // its stored position varies. A live server reports what the dump has actually sent.
            instance.dumps.forEach((dumpId, d) -> rows.add(List.of(dumpId, d[0], d[1], d[2], "Binlog Dump", "0",
                    "Running", d[3], "0", "0", "0", "0", "0", "0", "0", "")));
            return Result.rows(List.of("id", "user", "host", "real_host", "command", "time", "state",
                    "dump_position", "dump_delay", "dump_events_num", "dump_events_size", "fake_rotate_events_num",
                    "heartbeat_events_num", "dump_eps", "dump_iops", "info"), rows);
        }
        if ((m = SWITCH_MASTER.matcher(sql)).matches()) {
            TenantBinlog tenant = cluster.tenants.get(key(id(m.group(2)), id(m.group(3))));
            if (tenant == null) {
                throw new SqlError(1105, "no binlog for tenant " + id(m.group(2)) + "." + id(m.group(3)));
            }
            Instance instance = instance(cluster, id(m.group(1)));
            if (!instance.obCluster.equals(tenant.obCluster) || !instance.obTenant.equals(tenant.obTenant)) {
                throw new SqlError(1105, "instance " + instance.name + " does not serve the tenant");
            }
            if (m.group(4) == null && !"Running".equals(instance.state)) {
                throw new SqlError(1105, "instance " + instance.name + " is not running");
            }
            tenant.master = instance.name;
            return Result.ok(0);
        }
        throw new SqlError(1064, "You have an error in your SQL syntax near '" + sql + "'");
    }

    private static Result createBinlog(Cluster cluster, Matcher m) {
        String obCluster = id(m.group(1));
        String obTenant = id(m.group(2));
        if (cluster.tenants.containsKey(key(obCluster, obTenant))) {
            throw new SqlError(1105, "binlog for tenant " + obCluster + "." + obTenant + " already exists");
        }
        Long startScn = m.group(5) == null ? null : Long.valueOf(literal(m.group(5)));
        int replicas = 1;
        String expireSeconds = "259200";
        String expireSize = "53687091200";
        Matcher option = CREATE_OPTION.matcher(m.group(7));
        while (option.find()) {
            String name = option.group(1).toLowerCase().replaceAll("\\s", "");
            String value = literal(option.group(2));
            if (name.startsWith("replicate")) {
                replicas = Integer.parseInt(value);
            } else if (name.startsWith("binlog_expire_logs_seconds")) {
                expireSeconds = value;
            } else {
                expireSize = value;
            }
        }
        List<Node> online = cluster.nodes.values().stream().filter(Node::online)
                .sorted(Comparator.comparingLong(n -> cluster.instances.values().stream()
                        .filter(i -> i.ip.equals(n.host.address())).count()))
                .collect(Collectors.toList());
        if (online.isEmpty()) {
            throw new SqlError(1105, "no online binlog server");
        }
        TenantBinlog tenant = new TenantBinlog(obCluster, obTenant, literal(m.group(6)), startScn);
        cluster.tenants.put(key(obCluster, obTenant), tenant);
        for (int i = 0; i < replicas; i++) {
            Instance instance = addInstance(cluster, tenant, newName(cluster), online.get(i % online.size()));
            instance.variables.put("binlog_expire_logs_seconds", expireSeconds);
            instance.variables.put("binlog_expire_logs_size", expireSize);
            if (tenant.master == null) {
                tenant.master = instance.name;
            }
        }
        return Result.ok(replicas);
    }

    private static Instance addInstance(Cluster cluster, TenantBinlog tenant, String name, Node node) {
        Instance instance = new Instance(name, tenant.obCluster, tenant.obTenant, node.host.address(), node.port);
        instance.variables.putAll(DEFAULT_VARIABLES);
        cluster.instances.put(name, instance);
        cluster.history.add(instance);
        node.host.startProcess(INSTANCE_PROCESS, command(node, instance), null, List.of());
        return instance;
    }

    private static void drop(Cluster cluster, Instance instance) {
        cluster.instances.remove(instance.name);
        instance.dropped = true;
        instance.state = "Dropped";
        Node node = cluster.nodes.get(instance.ip);
        if (node != null) {
            stopProcess(node.host, instance.name);
        }
    }

    private static String command(Node node, Instance instance) {
        return node.installPath + "/run/" + instance.name + "/binlog_instance --instance " + instance.name;
    }

    private static void stopProcess(AgentHostState host, String instanceName) {
        host.processes().stream()
                .filter(p -> INSTANCE_PROCESS.equals(p.name()) && p.command() != null
                        && p.command().contains(instanceName))
                .forEach(p -> host.stopProcess(p.pid()));
    }

    private static String newName(Cluster cluster) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            }
            String name = sb.toString();
            if (cluster.history.stream().noneMatch(i -> i.name.equals(name))) {
                return name;
            }
        }
    }

    private static List<Instance> tenantInstances(Cluster cluster, TenantBinlog tenant) {
        return sorted(cluster.instances.values().stream()
                .filter(i -> i.obCluster.equals(tenant.obCluster) && i.obTenant.equals(tenant.obTenant))
                .collect(Collectors.toList()));
    }

    private static List<Instance> sorted(java.util.Collection<Instance> instances) {
        List<Instance> list = new ArrayList<>(instances);
        list.sort(Comparator.comparing(i -> i.name));
        return list;
    }

    private static Instance instance(Cluster cluster, String name) {
        Instance instance = cluster.instances.get(name);
        if (instance == null) {
            throw new SqlError(1105, "binlog instance " + name + " does not exist");
        }
        return instance;
    }

    private static Result instanceRows(List<Instance> instances) {
        List<List<String>> rows = new ArrayList<>();
        for (Instance i : instances) {
            boolean running = "Running".equals(i.state);
            // convert_delay and convert_rps are fixed values rather than measured: a running
            // instance shows a delay of 0 and a rate of 100 plus its dump count (for example, 102
            // with two dumps), and any other state shows -1 and 0.
            rows.add(List.of(i.name, i.obCluster, i.obTenant, i.ip, String.valueOf(i.port), i.state,
                    running ? "Yes" : "No", running ? "0" : "-1", running ? String.valueOf(100 + i.dumps.size())
                            : "0"));
        }
        return Result.rows(INSTANCE_COLUMNS, rows);
    }

    private static Map<String, Object> metric(Cluster cluster, Node node) {
        AgentHostState host = node.host;
        long running = cluster.instances.values().stream()
                .filter(i -> i.ip.equals(host.address()) && "Running".equals(i.state)).count();
        double cpuCount = Double.parseDouble(host.system().getOrDefault("cpuCount", "8"));
        long memTotalMb = Long.parseLong(host.system().getOrDefault("totalMemory", "34359738368")) / 1024 / 1024;
        // Disk sizes stay at a fixed 100 GB total and 20 GB used unless the host's diskUsage fact
        // holds a "used G/total G" pair after a colon. In that case, ": 30G/200G" gives 30720 MB
        // used of 204800 MB. No disk is read here, unlike a live server, which measures its own
        // disk.
        long diskTotalMb = 100L * 1024;
        long diskUsedMb = 20L * 1024;
        Matcher disk = Pattern.compile(":\\s*([\\d.]+)G/([\\d.]+)G").matcher(host.system().getOrDefault("diskUsage",
                ""));
        if (disk.find()) {
            diskUsedMb = (long) (Double.parseDouble(disk.group(1)) * 1024);
            diskTotalMb = (long) (Double.parseDouble(disk.group(2)) * 1024);
        }
        // Memory and CPU use are worked out from the number of running instances on the host
        // rather than measured as a live server reports them: 512 MB plus 1024 MB per instance,
        // and a CPU ratio of (0.1 + 0.5 per instance) / cpuCount, capped at 1.0. For example, two
        // running instances on 8 CPUs give 2560 MB and 0.1375.
        long memUsedMb = 512 + running * 1024;
        double cpuUsedRatio = Math.min(1.0, (0.1 + 0.5 * running) / cpuCount);
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("ip", host.address());
        metric.put("node_id", node.id);
        metric.put("cpu_status", Map.of("cpu_count", cpuCount, "cpu_used_ratio", cpuUsedRatio));
        metric.put("memory_status", Map.of("mem_total_size_mb", memTotalMb, "mem_used_size_mb", memUsedMb,
                "mem_used_ratio", (double) memUsedMb / memTotalMb));
        metric.put("disk_status", Map.of("disk_total_size_mb", diskTotalMb, "disk_used_size_mb", diskUsedMb,
                "disk_used_ratio", (double) diskUsedMb / diskTotalMb));
        return metric;
    }

    private static Map<String, Object> status(Cluster cluster, TenantBinlog tenant) {
        List<Instance> instances = tenantInstances(cluster, tenant);
        Instance master = cluster.instances.get(tenant.master);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("binlog_instance", tenant.master);
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("client_id", tenant.master);
        // The pid is derived from the hash of the master's name, not taken from a running process
        // as a live server's would be. The memory, network and most disk figures that follow are
        // constants, so they never change with load.
        metrics.put("pid", master == null ? 0 : Math.abs(master.name.hashCode() % 100000));
        metrics.put("cpu_status", Map.of("cpu_count", 1, "cpu_used_ratio", master != null
                && "Running".equals(master.state) ? 0.5 : 0.0));
        metrics.put("memory_status", Map.of("mem_total_size_mb", 1024L, "mem_used_size_mb", 256L,
                "mem_used_ratio", 0.25));
        metrics.put("disk_status", Map.of("disk_total_size_mb", 10240L, "disk_used_size_mb", 10L * instances.size(),
                "disk_usage_size_process_mb", 10L, "disk_used_ratio", 0.001));
        metrics.put("network_status", Map.of("network_rx_bytes", 0L, "network_wx_bytes", 0L));
        status.put("resources_metrics", metrics);
        // Every tenant reports the one file mysql-bin.000001 of 4096 bytes, however long it has
        // run. A live server lists the files it has actually written.
        status.put("binlog_files", List.of(Map.of("binlog_name", "mysql-bin.000001", "binlog_size", 4096L)));
        return status;
    }

    private static Result sessionVariables(String list) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String item : list.split(",")) {
            String name = item.trim();
            columns.add(name);
            String variable = name.replaceFirst("(?i)^@@(session\\.|global\\.)?", "").toLowerCase();
            values.add(switch (variable) {
                case "max_allowed_packet" -> "16777216";
                case "wait_timeout" -> "28800";
                case "tx_isolation", "transaction_isolation" -> "REPEATABLE-READ";
                case "auto_increment_increment" -> "1";
                case "version" -> "5.7.25-oblogproxy-standin";
                case "time_zone", "system_time_zone" -> "+00:00";
                case "autocommit" -> "1";
                default -> "";
            });
        }
        return Result.rows(columns, List.of(values));
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static String key(String obCluster, String obTenant) {
        return obCluster + "." + obTenant;
    }

    private static String id(String quoted) {
        return quoted.replace("``", "`");
    }

    private static String literal(String value) {
        if (value == null || value.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (value.startsWith("'")) {
            String inner = value.substring(1, value.length() - 1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c == '\\' && i + 1 < inner.length()) {
                    sb.append(inner.charAt(++i));
                } else if (c == '\'' && i + 1 < inner.length() && inner.charAt(i + 1) == '\'') {
                    sb.append('\'');
                    i++;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return value;
    }

    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
