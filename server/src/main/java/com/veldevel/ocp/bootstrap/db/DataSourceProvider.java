package com.veldevel.ocp.bootstrap.db;

import com.veldevel.ocp.bootstrap.util.SQLUtils;

import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The bootstrap's data sources, built by a DataSourceManager on first use: SPRING and META are the same meta
 * database; MONITOR is built from the ocp.monitordb.* properties stored in it.
 */
public class DataSourceProvider {

    private final DataSourceManager dataSourceManager;

    private final Map<DataSourceName, DataSource> dataSources = new EnumMap<>(DataSourceName.class);

    public DataSourceProvider(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    public synchronized DataSource getDataSource(DataSourceName name) {
        DataSource dataSource = dataSources.get(name);
        if (dataSource != null) {
            return dataSource;
        }
        if (name == DataSourceName.MONITOR) {
            dataSource = dataSourceManager.createMonitorDataSource(getDataSource(DataSourceName.META));
            dataSources.put(name, dataSource);
        } else {
            dataSource = dataSourceManager.createMetaDataSource();
            dataSources.put(DataSourceName.SPRING, dataSource);
            dataSources.put(DataSourceName.META, dataSource);
        }
        return dataSource;
    }

    public synchronized void close() {
        dataSources.values().stream().distinct().forEach(SQLUtils::closeDataSource);
        dataSources.clear();
    }
}
