/*
 * Stand-in for the host agent's binlog service routes (part of AgentStandIn): binlog/deploy, binlog/upgrade,
 * binlog/start, binlog/clean_all and binlog/clean_dir, all async. Deploy lays out the install directory, joins
 * the host's server to the binlog cluster of its metadb (BinlogServiceStandIn), with initSchema creates the
 * service's config_template table in the metadb database (through the jdbc:oceanbase driver stand-in), seeded
 * with the global defaults, and starts the server as start does. Start runs the "logproxy" process and opens
 * the host's SQL endpoint on port 2983. Upgrade needs the unpacked upgrade directory and records the install's new origin. clean_all removes
 * the server from its cluster and its files; clean_dir removes one directory.
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.stubs.binlog.BinlogServiceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BinlogRoutes {

    static final String INSTALL_PATH = "binlog.installPath";
    static final String RUN_USER = "binlog.runUser";
    static final String UPGRADED_FROM = "binlog.upgradedFrom";

    /** Global settings a new binlog metadb starts with. */
    private static final Map<String, String> DEFAULT_CONFIG = new LinkedHashMap<>();

    static {
        DEFAULT_CONFIG.put("binlog_expire_logs_seconds", "259200");
        DEFAULT_CONFIG.put("binlog_expire_logs_size", "53687091200");
        DEFAULT_CONFIG.put("binlog_max_file_size", "524288000");
        DEFAULT_CONFIG.put("max_instance_replicate_num", "5");
        DEFAULT_CONFIG.put("node_mem_limit_threshold_percent", "85");
        DEFAULT_CONFIG.put("node_disk_limit_threshold_percent", "85");
        DEFAULT_CONFIG.put("enable_resource_check", "true");
    }

    private BinlogRoutes() {}

    private static Map<String, Object> async(AgentHostState host, JsonNode body, java.util.function.Supplier<Object> work) {
        return Map.of("taskToken", host.submitTask(AgentRoutes.text(body, "taskToken"), work));
    }

    static void registerAll() {
        AgentRoutes.register("binlog/deploy", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            String metadbHost = AgentRoutes.required(body, "metadbHost");
            String metadbPort = AgentRoutes.required(body, "metadbPort");
            String database = AgentRoutes.required(body, "metadbDatabase");
            String user = AgentRoutes.required(body, "metadbUser");
            String password = AgentRoutes.text(body, "metadbPassword");
            boolean initSchema = body.path("initSchema").asBoolean(false);
            String runUser = AgentRoutes.text(body, "runUser");
            return async(host, body, () -> {
                if (initSchema) {
                    initSchema(metadbHost, metadbPort, database, user, password);
                } else {
                    checkMetadb(metadbHost, metadbPort, database, user, password);
                }
                host.makeDirectories(installPath + "/run");
                host.makeDirectories(installPath + "/conf");
                host.extensions().put(INSTALL_PATH, installPath);
                if (runUser != null) {
                    host.extensions().put(RUN_USER, runUser);
                }
                BinlogServiceStandIn.join(metadbHost + ":" + metadbPort + "/" + database, host, installPath);
                startServer(host, installPath);
                return null;
            });
        });
        AgentRoutes.register("binlog/start", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            return async(host, body, () -> {
                if (BinlogServiceStandIn.clusterOf(host.address()) == null) {
                    throw new AgentRoutes.AgentError("binlog server is not deployed on " + host.address());
                }
                startServer(host, installPath);
                return null;
            });
        });
        AgentRoutes.register("binlog/upgrade", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            String upgradePath = AgentRoutes.required(body, "upgradePath");
            return async(host, body, () -> {
                if (BinlogServiceStandIn.clusterOf(host.address()) == null) {
                    throw new AgentRoutes.AgentError("binlog server is not deployed on " + host.address());
                }
                host.makeDirectories(installPath);
                host.extensions().put(UPGRADED_FROM, upgradePath);
                return null;
            });
        });
        AgentRoutes.register("binlog/clean_all", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            return async(host, body, () -> {
                BinlogServiceStandIn.leave(host);
                host.extensions().remove(INSTALL_PATH);
                host.removeDirectory(installPath);
                return null;
            });
        });
        AgentRoutes.register("binlog/clean_dir", (host, body) -> {
            String installPath = AgentRoutes.required(body, "installPath");
            return async(host, body, () -> {
                host.removeDirectory(installPath);
                return null;
            });
        });
    }

    /** Runs logproxy (once) and opens the host's SQL endpoint. */
    private static void startServer(AgentHostState host, String installPath) {
        boolean running = host.processes().stream()
                .anyMatch(p -> BinlogServiceStandIn.SERVER_PROCESS.equals(p.name()));
        if (!running) {
            host.startProcess(BinlogServiceStandIn.SERVER_PROCESS, installPath + "/bin/logproxy -f "
                    + installPath + "/conf/conf.json", (String) host.extensions().get(RUN_USER),
                    List.of(BinlogServiceStandIn.port()));
        }
        BinlogServiceStandIn.ensureEndpoint(host);
    }

    private static Connection connect(String host, String port, String database, String user, String password)
            throws SQLException {
        try {
            Class.forName("com.veldevel.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return DriverManager.getConnection("jdbc:oceanbase://" + host + ":" + port + "/" + database, user, password);
    }

    private static void checkMetadb(String host, String port, String database, String user, String password) {
        try (Connection c = connect(host, port, database, user, password); Statement s = c.createStatement()) {
            s.executeQuery("SELECT COUNT(*) FROM config_template").close();
        } catch (SQLException e) {
            throw new AgentRoutes.AgentError("binlog metadb " + database + " is not usable: " + e.getMessage());
        }
    }

    private static void initSchema(String host, String port, String database, String user, String password) {
        try (Connection c = connect(host, port, database, user, password); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS config_template (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "version VARCHAR(64) NOT NULL DEFAULT '', key_name VARCHAR(128) NOT NULL, "
                    + "value VARCHAR(4096) NULL, granularity VARCHAR(32) NOT NULL, scope VARCHAR(128) NOT NULL "
                    + "DEFAULT '', UNIQUE KEY uk_config_template (key_name, granularity, scope))");
            try (PreparedStatement insert = c.prepareStatement("INSERT IGNORE INTO config_template (key_name, value, "
                    + "granularity, scope) VALUES (?, ?, 'G_GLOBAL', '')")) {
                for (Map.Entry<String, String> e : DEFAULT_CONFIG.entrySet()) {
                    insert.setString(1, e.getKey());
                    insert.setString(2, e.getValue());
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new AgentRoutes.AgentError("init binlog metadb " + database + " failed: " + e.getMessage());
        }
    }
}
