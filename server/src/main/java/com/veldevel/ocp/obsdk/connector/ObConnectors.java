package com.veldevel.ocp.obsdk.connector;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Opens plain JDBC access to a cluster through the driver for jdbc:oceanbase: URLs; every statement takes a
 * connection of its own.
 */
public final class ObConnectors {

    public static final String DRIVER_CLASS = "com.veldevel.jdbc.Driver";

    private ObConnectors() {}

    public static DataSource dataSource(ConnectProperties properties) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(properties.jdbcUrl(),
                properties.fullUsername(), properties.getPassword() == null ? "" : properties.getPassword());
        dataSource.setDriverClassName(DRIVER_CLASS);
        return dataSource;
    }

    public static JdbcTemplate jdbcTemplate(ConnectProperties properties) {
        return new JdbcTemplate(dataSource(properties));
    }
}
