package com.veldevel.ocp.bootstrap.db;

/**
 * The data sources of the bootstrap. SPRING is the meta database as Spring uses it, and the name its schema
 * definitions are kept under; META is the same database for direct access; MONITOR is the monitor database.
 */
public enum DataSourceName {
    SPRING("dataSource"),
    META("metaDataSource"),
    MONITOR("monitorDataSource");

    private final String dataSourceName;

    DataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String dataSourceName() {
        return dataSourceName;
    }
}
