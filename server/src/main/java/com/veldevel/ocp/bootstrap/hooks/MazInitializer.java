/*
 * Runs after the spring data source is initialized and applies the startup MazConfig to the
 * metadb. Enabling stores each zone and its allowed properties, upgrades a zone's monitor database
 * schema when monitor host or port is known, and only then sets ocp.multi-az.enabled to true.
 * Disabling writes the flag false and empties the zone tables. A null config changes nothing.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.bootstrap.Bootstrap;
import com.veldevel.ocp.bootstrap.Params;
import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.core.config.AllDataConfig;
import com.veldevel.ocp.bootstrap.core.config.DataConfig;
import com.veldevel.ocp.bootstrap.core.db.DbInitializer;
import com.veldevel.ocp.bootstrap.db.AutoCloseDataSourceProgressHandlerWrapper;
import com.veldevel.ocp.bootstrap.db.ConfigPropertyManager;
import com.veldevel.ocp.bootstrap.db.ConfigPropertyManagerImpl;
import com.veldevel.ocp.bootstrap.db.DataSourceName;
import com.veldevel.ocp.bootstrap.progress.ProgressHandler;
import com.veldevel.ocp.bootstrap.spi.AfterDataInitializationHook;
import com.veldevel.ocp.bootstrap.util.SQLUtils;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Multi AvaliableZone Initializer
 */
@Slf4j
public class MazInitializer implements AfterDataInitializationHook {

    /**
     * Same string as MazArgProvider.name(), the key used to fetch the MazConfig from Bootstrap's
     * extra params.
     */
    public static final String PARAM_NAME = "maz";

    /**
     * Per-zone monitor database keys, resolved through MazPropertyManager so a zone value
     * overrides the global property.
     */
    private static final String MON_HOST = "ocp.monitordb.host";
    private static final String MON_PORT = "ocp.monitordb.port";
    private static final String MON_USER = "ocp.monitordb.username";
    private static final String MON_PSWD = "ocp.monitordb.password";
    private static final String MON_PUBKEY = "ocp.monitordb.public-key";
    private static final String MON_DB = "ocp.monitordb.database";

    private static final String MAZ_ENABLED = "ocp.multi-az.enabled";

    public MazInitializer() {
        log.info("MazInitializer created");
    }

    /**
     * Whitelist for the JSON settings; any other key given for a zone is not written to the zone
     * table.
     */
    private static final Set<String> neededProperties = new HashSet<>(Arrays.asList(
        "ocp.site.url",
        "ocp.config-url.site.url",
        MON_HOST, MON_PORT, MON_USER, MON_PSWD, MON_PUBKEY, MON_DB
    ));

    @Override
    public void initialized(Action action, String dataSourceName) {
        DataSourceName spring = DataSourceName.SPRING;
        // The hook fires for each data source, but only the spring one holds the config tables
        // written here.
        if (!spring.dataSourceName().equals(dataSourceName)) {
            return;
        }
        Bootstrap bootstrap = Bootstrap.getInstance();
        DataSource dataSource = bootstrap.getDataSourceProvider().getDataSource(spring);
        // Null when "maz-enabled" was not passed, which autoInit treats as no change.
        MazConfig config = (MazConfig) bootstrap.getExtraParams(PARAM_NAME);

        autoInit(dataSource, config);
    }

    public int order() {
        return 200;
    }

    @Override
    public boolean runOnSkip() {
        // Runs even on SKIP, so the enabled flag and zone rows are synced on every start;
        // initializeMaz checks SKIP itself before touching monitor databases.
        return true;
    }

    public void autoInit(DataSource dataSource, MazConfig config) {
        if (config == null) {
            return;
        }
        // Field read directly; same value as isEnabled().
        if (config.enabled) {
            enable(dataSource, config);
        } else {
            disable(dataSource);
        }
    }

    /**
     * Example: [("ocp.site.url","u"), ("foo","x"), (MON_HOST,"")] becomes [("ocp.site.url","u")];
     * unknown keys and empty values are dropped.
     */
    private List<Params.PropertyPair> filterPropertyPairs(List<Params.PropertyPair> properties) {
        return properties.stream()
            // filter needed properties
            .filter(pair -> neededProperties.contains(pair.getName()))
            // ignore empty property value
            .filter(pair -> pair.getValue() != null && !pair.getValue().isEmpty())
            .collect(Collectors.toList());
    }

    public void enable(DataSource dataSource, MazConfig mazConfig) {
        log.info("enable maz");
        try {
            // Zones are taken in map iteration order; the first failing zone aborts the loop, so
            // later zones and the flag update are not applied.
            for (Map.Entry<String, List<Params.PropertyPair>> az : mazConfig.azProperties.entrySet()) {
                String name = az.getKey();
                List<Params.PropertyPair> propertyPairs = filterPropertyPairs(az.getValue());
                initializeMaz(dataSource, name, propertyPairs);
            }
            // Written after every zone, so initializeMaz still reads the flag value left by the
            // previous start.
            new ConfigPropertyManagerImpl(dataSource).updateProperty(MAZ_ENABLED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("enable MAZ mode failed", e);
        }
    }

    void initializeMaz(DataSource dataSource, String azName, List<Params.PropertyPair> propertyPairs) {
        log.info("initialize maz {}", azName);
        // Read before enable writes true, so it tells whether multi-zone mode was already on
        // before this run.
        boolean prevEnabled = "true".equals(new ConfigPropertyManagerImpl(dataSource).getProperty(MAZ_ENABLED));
        MazPropertyManager mazPropertyManager = new MazPropertyManager(dataSource);
        // Upsert keeps an existing zone's id, so re-runs reuse the same zone rows.
        long id = mazPropertyManager.saveZone(azName);
        try {
            for (Params.PropertyPair propertyPair : propertyPairs) {
                // Upserts by (zone id, key): given values overwrite, while keys stored earlier but
                // absent now stay in the table.
                mazPropertyManager.saveAzProperty(id, propertyPair.getName(), propertyPair.getValue());
            }

            // 多可用区ob管理模式下，ocp_monitor数据库不是必需的。没有设置节点监控信息，则不初始化监控数据源
            boolean monitorDbParamSet = false;
            // Either key alone is enough; getAzProperty looks only at the zone table, not at the
            // global fallback.
            Set<String> monitorDbKeys = ImmutableSet.of(MON_HOST, MON_PORT);
            // 要开启多可用区时，只检查必要配置项即可
            for (String monitorDbKey : monitorDbKeys) {
                if (mazPropertyManager.getAzProperty(id, monitorDbKey) != null) {
                    monitorDbParamSet = true;
                    break;
                }
            }
            // 没有初始化 metadb 时，对于新启用 maz 的可用区，都要初始化
            boolean shouldInit = true;
            // Without host or port no monitor data source could be built, so monitor setup is
            // skipped.
            if (!monitorDbParamSet) {
                shouldInit = false;
                log.info("no monitor db properties, no need to init az {}", azName);
            } else if (prevEnabled && Bootstrap.getInstance().getAction().equals(Action.SKIP)) {
                // metadb已经初始化，可用区之前已经初始化，才能跳过可用区初始化
                shouldInit = false;
                log.info("action is SKIP, and previous enabled maz, no need to init az {}", azName);
            }

            if (!shouldInit) {
                return;
            }

            initAzMonitorDataSource(azName, mazPropertyManager);
        } catch (Exception e) {
            throw new IllegalStateException("initialize az " + azName + " failed", e);
        }
    }

    void initAzMonitorDataSource(String azName, MazPropertyManager mazPropertyManager) throws SQLException {
        log.info("begin init monitor db for az {}", azName);
        DataSource azMonitorDataSource = azMonitorDataSource(azName, mazPropertyManager);
        // Example: zone "az1" gives "az1:monitorDataSource", the name used for progress reporting
        // and for the skip filter.
        String azDataSourceName = azName + ":monitorDataSource";
        upgradeAzMonitorDataSource(azDataSourceName, azMonitorDataSource);
        log.info("dataSource {} initialized", azDataSourceName);
    }

    void upgradeAzMonitorDataSource(String azDataSourceName, DataSource azMonitorDataSource) {
        Bootstrap bootstrap = Bootstrap.getInstance();
        ProgressHandler progressHandler = bootstrap.getProgressHandler();
        // A closeable data source is wrapped together with the progress handler under the zone's
        // name.
        if (azMonitorDataSource instanceof Closeable) {
            progressHandler = AutoCloseDataSourceProgressHandlerWrapper.wrap(progressHandler, azDataSourceName,
                azMonitorDataSource);
        }
        AllDataConfig allDataConfig = bootstrap.getConfigLoader().loadAll();
        // Definitions come from the regular monitor data source config, so every zone's monitor
        // database gets the same schema.
        DataConfig dataConfig = allDataConfig.get(DataSourceName.MONITOR.dataSourceName());
        DbInitializer dbInitializer = new DbInitializer(azDataSourceName, azMonitorDataSource, progressHandler);
        // The filter uses the zone-specific name, so definition skips can target one zone's
        // monitor database.
        dbInitializer.setFilter((type, name) -> !bootstrap.definitionSkipped(azDataSourceName, type, name));
        dbInitializer.setSkipDelay(bootstrap.skipDelay());
        // Always UPGRADE, whatever action the bootstrap itself runs with.
        dbInitializer.initialize(Action.UPGRADE, dataConfig);
    }

    DataSource azMonitorDataSource(String azName, MazPropertyManager mazPropertyManager) throws SQLException {
        // Each value goes through the three-level lookup: startup settings, then zone table, then
        // global config property.
        String host = mazPropertyManager.getProperty(azName, MON_HOST);
        String port = mazPropertyManager.getProperty(azName, MON_PORT);
        String user = mazPropertyManager.getProperty(azName, MON_USER);
        // The stored password is decrypted with the stored public-key property before connecting.
        String pswd = SQLUtils.decryptPassword(mazPropertyManager.getProperty(azName, MON_PUBKEY),
            mazPropertyManager.getProperty(azName, MON_PSWD));
        String db = mazPropertyManager.getProperty(azName, MON_DB);

        // We have to wrap ipv6 address with '[' and ']'

        String address = null;
        if (host.contains(":")) {
            // the host could be ipv6 address
            address = String.format("[%s]:%s", host, port);
        } else {
            address = String.format("%s:%s", host, port);
        }

        return SQLUtils.buildDataSource(address, db, user, pswd);
    }

    public void disable(DataSource dataSource) {
        log.info("disable maz");
        try {
            ConfigPropertyManager configPropertyManager = new ConfigPropertyManagerImpl(dataSource);
            // The flag is turned off before all zone rows and zone properties are deleted.
            configPropertyManager.updateProperty(MAZ_ENABLED, "false");
            new MazPropertyManager(dataSource).clear();
        } catch (Exception e) {
            throw new IllegalStateException("disable MAZ mode failed", e);
        }
    }
}
