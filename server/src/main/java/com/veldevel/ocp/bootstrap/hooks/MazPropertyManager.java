/*
 * Reads and writes per-zone settings in the maz_azone and maz_azone_config tables of the metadb.
 * getProperty resolves a key for a zone in order: enabled startup MazConfig, then the zone's
 * stored row, then the global config property. The current zone name comes from an environment
 * variable, and without it lookups go straight to global config.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.veldevel.ocp.bootstrap.Bootstrap;
import com.veldevel.ocp.bootstrap.Params;
import com.veldevel.ocp.bootstrap.core.def.Row;
import com.veldevel.ocp.bootstrap.db.ConfigPropertyManager;
import com.veldevel.ocp.bootstrap.db.ConfigPropertyManagerImpl;
import com.veldevel.ocp.bootstrap.util.SQLUtils;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class MazPropertyManager {

    private final DataSource dataSource;
    private final ConfigPropertyManager configPropertyManager;
    // environment variable holding the current az name
    private static final String AZ_NAME_ENV = "OCP_CURRENT_AZONE_NAME";
    public static final String PARAM_NAME = "maz";

    public MazPropertyManager(DataSource metaDataSource) {
        this.dataSource = metaDataSource;
        this.configPropertyManager = new ConfigPropertyManagerImpl(dataSource);
    }

    /**
     * Expects the zone to exist; an unknown name leaves rows empty and rows.get(0) throws.
     */
    public long azId(String azName) throws SQLException {
        String sql = "SELECT id FROM maz_azone WHERE name=?";
        List<Row> rows = SQLUtils.queryRows(dataSource, sql, new Object[]{azName});
        return ((Number) rows.get(0).getFirstField()).longValue();
    }

    public String azName() {
        // Null when the variable is unset, which makes getProperty(key) use only the global
        // config.
        return System.getenv(AZ_NAME_ENV);
    }

    public long saveZone(String azName) {
        try {
            // An existing name hits the duplicate-key branch and changes nothing, so either way
            // the id is read back with azId.
            String sql = "INSERT INTO maz_azone (name) VALUES (?) ON DUPLICATE KEY UPDATE name=name";
            SQLUtils.execute(dataSource, sql, new Object[]{azName});
            return azId(azName);
        } catch (Exception e) {
            throw new IllegalStateException("save zone " + azName + " failed", e);
        }
    }

    /**
     * The value is bound twice, once for the insert and once for the duplicate-key update.
     */
    public void saveAzProperty(long azId, String key, String value) throws SQLException {
        SQLUtils.execute(
            dataSource,
            "INSERT INTO maz_azone_config (`azone_id`, `key`, `value`) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE `value`=?",
            new Object[] {azId, key, value, value}
        );
    }

    public String getProperty(String key) throws SQLException {
        return this.getProperty(azName(), key);
    }

    /**
     * Example: for "az1" and MON_HOST, a host in the startup JSON wins, else the az1 row, else the
     * global ocp.monitordb.host.
     */
    public String getProperty(String azName, String key) throws SQLException {
        if (azName == null || azName.isEmpty()) {
            return configPropertyManager.getProperty(key);
        }

        String ret = getAzParamProperty(azName, key);
        if (ret != null) {
            return ret;
        }

        // azId throws here when the zone was never saved, so the global fallback below is not
        // reached.
        ret = getAzProperty(azId(azName), key);
        if (ret != null) {
            return ret;
        }

        return configPropertyManager.getProperty(key);
    }

    String getAzParamProperty(String azName, String key) {
        MazConfig mazConfig = (MazConfig) Bootstrap.getInstance().getExtraParams(PARAM_NAME);
        if (mazConfig == null) {
            return null;
        }
        // A disabled config yields null, so stored zone values are used.
        if (!mazConfig.isEnabled()) {
            return null;
        }
        List<Params.PropertyPair> propertyPairs = mazConfig.getAzProperties().get(azName);
        if (propertyPairs == null) {
            return null;
        }
        // Reads the unfiltered startup pairs, so keys outside MazInitializer's whitelist and empty
        // values can be returned here.
        return propertyPairs.stream().filter(pair -> key.equals(pair.getName())).map(Params.PropertyPair::getValue)
            .findFirst().orElse(null);
    }

    String getAzProperty(long azId, String key) throws SQLException {
        String sql = "SELECT `value` FROM `maz_azone_config` WHERE `azone_id`=? AND `key`=?";
        List<Row> rows = SQLUtils.queryRows(dataSource, sql, new Object[]{azId, key});
        if (rows.isEmpty()) {
            return null;
        }
        // The first row is used; the column is read as a String.
        return (String) rows.get(0).getFirstField();
    }

    public void clear() throws SQLException {
        // Removes the properties and zones of all zones, not only those in the current config.
        SQLUtils.execute(dataSource, "DELETE FROM `maz_azone_config`");
        SQLUtils.execute(dataSource, "DELETE FROM `maz_azone`");
    }
}
