/*
 * Supplies JdbcBinlogOperator with a DataSource that uses the MariaDB driver, built from the
 * connection address, port and credentials.
 */
package com.veldevel.ocp.binlogsdk.operator;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Slf4j
public class SimpleBinlogOperator extends JdbcBinlogOperator {

    private static final String DRIVER_CLASS_NAME = "org.mariadb.jdbc.Driver";
    /**
     * The host fills %s and the integer port fills %d; no database name follows the port.
     */
    private static final String JDBC_URL = "jdbc:mariadb://%s:%d?&useLocalSessionState=true";

    public SimpleBinlogOperator(ConnectProperties connectProperties) {
        super(connectProperties);
    }

    @Override
    protected DataSource getDataSource(ConnectProperties connectProperties) {
        String url = String.format(JDBC_URL, connectProperties.getAddress(), connectProperties.getPort());

        // DriverManagerDataSource opens a new connection on each request rather than pooling. This
        // method runs during the super constructor, so it uses only its argument.
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(DRIVER_CLASS_NAME);
        dataSource.setUrl(url);
        dataSource.setUsername(connectProperties.getUsername());
        dataSource.setPassword(connectProperties.getPassword());

        return dataSource;
    }

}
