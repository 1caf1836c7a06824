package com.veldevel.ocp.bootstrap;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.AllDataConfig;
import com.veldevel.ocp.bootstrap.core.config.ConfigLoader;
import com.veldevel.ocp.bootstrap.core.config.DataConfig;
import com.veldevel.ocp.bootstrap.core.db.DbInitializer;
import com.veldevel.ocp.bootstrap.db.DataSourceManager;
import com.veldevel.ocp.bootstrap.db.DataSourceName;
import com.veldevel.ocp.bootstrap.db.DataSourceProvider;
import com.veldevel.ocp.bootstrap.progress.DefinitionHistory;
import com.veldevel.ocp.bootstrap.progress.ProgressHandler;
import com.veldevel.ocp.bootstrap.spi.AfterDataInitializationHook;
import com.veldevel.ocp.bootstrap.spi.ArgProvider;
import com.veldevel.ocp.bootstrap.spi.BeforeMonitorDataSourceInitializationHook;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The program's start before Spring: parses the command line through every ArgProvider, builds the data
 * sources from JDBC_URL/JDBC_USERNAME/JDBC_PASSWORD (DataSourceManager), creates or upgrades the meta database
 * and then the monitor database from the shipped definitions (ConfigLoader, DbInitializer), and runs the hooks
 * around them. Arg providers and hooks are found with ServiceLoader (META-INF/services).
 */
@Slf4j
public class Bootstrap {

    private static volatile Bootstrap instance;

    private final Params params;

    @Getter
    private final DataSourceProvider dataSourceProvider;

    @Getter
    private final ConfigLoader configLoader = new ConfigLoader();

    /** The action the meta database got. */
    @Getter
    private Action action;

    @Getter
    private ProgressHandler progressHandler;

    private DefinitionHistory history;

    private List<AfterDataInitializationHook> afterHooks;

    private final boolean skipDelay = false;

    Bootstrap(Params params, DataSourceProvider dataSourceProvider) {
        this.params = params;
        this.dataSourceProvider = dataSourceProvider;
    }

    /**
     * The running bootstrap; before start() one without arguments or data sources.
     */
    public static Bootstrap getInstance() {
        if (instance == null) {
            synchronized (Bootstrap.class) {
                if (instance == null) {
                    instance = new Bootstrap(new Params(), null);
                }
            }
        }
        return instance;
    }

    /**
     * Runs the whole sequence and returns the bootstrap, whose data sources stay open until close().
     */
    public static Bootstrap start(String[] args) {
        Params params = parseArgs(args, load(ArgProvider.class));
        Bootstrap bootstrap = new Bootstrap(params, new DataSourceProvider(new DataSourceManager()));
        instance = bootstrap;
        try {
            bootstrap.run();
        } catch (RuntimeException | Error e) {
            bootstrap.close();
            throw e;
        }
        return bootstrap;
    }

    /**
     * The start of the program before Spring: runs the sequence, hands the meta database settings it used to
     * Spring as system properties (spring.datasource.*) with Spring's own schema run off (the schemas are applied),
     * closes the bootstrap's data sources and returns the arguments for Spring.
     */
    public static String[] prepareSpring(String[] args) {
        Bootstrap bootstrap = start(args);
        try {
            HikariDataSource meta = (HikariDataSource) bootstrap.getDataSourceProvider().getDataSource(DataSourceName.META);
            System.setProperty("spring.datasource.url", meta.getJdbcUrl());
            System.setProperty("spring.datasource.username", meta.getUsername());
            System.setProperty("spring.datasource.password", meta.getPassword());
            System.setProperty("spring.datasource.driver-class-name", meta.getDriverClassName());
            System.setProperty("spring.sql.init.mode", "never");
            return bootstrap.getRestArgs();
        } finally {
            bootstrap.close();
        }
    }

    static Params parseArgs(String[] args, List<ArgProvider> providers) {
        Map<String, ArgProvider.ArgDefinition> definitions = new HashMap<>();
        providers.forEach(p -> p.definitions().forEach(d -> definitions.put(d.getName(), d)));
        Map<String, String> values = new HashMap<>();
        Params params = new Params();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String body = arg.startsWith("--") ? arg.substring(2) : null;
            int eq = body == null ? -1 : body.indexOf('=');
            String name = eq < 0 ? body : body.substring(0, eq);
            ArgProvider.ArgDefinition definition = name == null ? null : definitions.get(name);
            if (definition == null) {
                params.getRestArgs().add(arg);
            } else if (eq >= 0) {
                values.put(name, body.substring(eq + 1));
            } else if (definition.isHasArg() && i + 1 < args.length && !args[i + 1].startsWith("--")) {
                values.put(name, args[++i]);
            } else {
                values.put(name, null);
            }
        }
        ArgProvider.Args parsed = new ArgProvider.Args(values);
        providers.forEach(p -> params.getExtraParams().put(p.name(), p.parse(parsed)));
        return params;
    }

    void run() {
        AllDataConfig allDataConfig = configLoader.loadAll();
        try {
            history = new DefinitionHistory(dataSourceProvider.getDataSource(DataSourceName.META));
            history.createTable();
            progressHandler = history;

            String metaName = DataSourceName.SPRING.dataSourceName();
            DataConfig metaConfig = allDataConfig.get(metaName);
            action = actionOf(metaName, metaConfig);
            initialize(metaName, dataSourceProvider.getDataSource(DataSourceName.SPRING), action, metaConfig);
            runAfterHooks(action, metaName);

            String monitorName = DataSourceName.MONITOR.dataSourceName();
            DataConfig monitorConfig = allDataConfig.get(monitorName);
            Action monitorAction = actionOf(monitorName, monitorConfig);
            for (BeforeMonitorDataSourceInitializationHook hook : load(BeforeMonitorDataSourceInitializationHook.class)) {
                hook.beforeInitialized(monitorAction, monitorName);
            }
            initialize(monitorName, dataSourceProvider.getDataSource(DataSourceName.MONITOR), monitorAction,
                monitorConfig);
            runAfterHooks(monitorAction, monitorName);
        } catch (SQLException e) {
            throw new IllegalStateException("bootstrap failed", e);
        }
    }

    private void initialize(String dataSourceName, DataSource dataSource, Action action, DataConfig dataConfig) {
        log.info("{}: {}", dataSourceName, action);
        DbInitializer dbInitializer = new DbInitializer(dataSourceName, dataSource, progressHandler);
        dbInitializer.setFilter((type, name) -> !definitionSkipped(dataSourceName, type, name));
        dbInitializer.setSkipDelay(skipDelay());
        dbInitializer.initialize(action, dataConfig);
    }

    private void runAfterHooks(Action action, String dataSourceName) {
        if (afterHooks == null) {
            afterHooks = load(AfterDataInitializationHook.class).stream()
                .sorted(Comparator.comparingInt(AfterDataInitializationHook::order)).collect(Collectors.toList());
        }
        for (AfterDataInitializationHook hook : afterHooks) {
            if (action != Action.SKIP || hook.runOnSkip()) {
                hook.initialized(action, dataSourceName);
            }
        }
    }

    /**
     * SKIP when every definition is applied to the data source as it stands, else INSTALL when nothing was
     * applied to it yet, else UPGRADE.
     */
    private Action actionOf(String dataSourceName, DataConfig dataConfig) throws SQLException {
        for (DataConfig.Definition definition : dataConfig.getDefinitions()) {
            if (!history.applied(dataSourceName, definition)) {
                return history.isEmpty(dataSourceName) ? Action.INSTALL : Action.UPGRADE;
            }
        }
        return Action.SKIP;
    }

    /**
     * Whether a definition is left out for the data source because it was applied to it with its current
     * content. A data source named "zone:monitorDataSource" uses the definitions of "monitorDataSource".
     */
    public boolean definitionSkipped(String dataSourceName, String type, String name) {
        String configName = dataSourceName.substring(dataSourceName.lastIndexOf(':') + 1);
        DataConfig dataConfig = configLoader.loadAll().get(configName);
        DataConfig.Definition definition = dataConfig == null ? null : dataConfig.getDefinition(type, name);
        if (definition == null || history == null) {
            return false;
        }
        try {
            return history.applied(dataSourceName, definition);
        } catch (SQLException e) {
            throw new IllegalStateException("read definition history failed", e);
        }
    }

    /**
     * Whether DbInitializer gives up at once on a database that does not accept connections yet.
     */
    public boolean skipDelay() {
        return skipDelay;
    }

    /**
     * What the ArgProvider of that name parsed; null when it gave nothing.
     */
    public Object getExtraParams(String name) {
        return params.getExtraParams().get(name);
    }

    /**
     * The command-line arguments no ArgProvider claimed.
     */
    public String[] getRestArgs() {
        return params.getRestArgs().toArray(new String[0]);
    }

    public void close() {
        if (dataSourceProvider != null) {
            dataSourceProvider.close();
        }
    }

    private static <T> List<T> load(Class<T> type) {
        return ServiceLoader.load(type, Bootstrap.class.getClassLoader()).stream().map(ServiceLoader.Provider::get)
            .collect(Collectors.toList());
    }
}
