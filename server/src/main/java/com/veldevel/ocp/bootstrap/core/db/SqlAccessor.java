/*
 * Each call borrows a connection, prepares the statement with its arguments bound in order, runs
 * it and closes everything through try-with-resources. query copies every row into a Row before
 * the result set is closed, so callers never hold open JDBC resources.
 */
package com.veldevel.ocp.bootstrap.core.db;

import com.veldevel.ocp.bootstrap.core.def.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs plain SQL with positional parameters on a data source, one connection per call.
 */
public class SqlAccessor {

    private final DataSource dataSource;

    public SqlAccessor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Columns are keyed by label, so aliases in the SELECT list become the Row keys; an empty list
     * comes back when no row matches.
     */
    public List<Row> query(String sql, Object... args) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, args);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Row row = new Row();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * Returns the update count.
     */
    public int execute(String sql, Object... args) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, args)) {
            statement.execute();
            // For a statement that produced a result set instead of an update, JDBC returns -1
            // here.
            return statement.getUpdateCount();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // A null varargs array, as from execute(sql, (Object[]) null), binds nothing.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, args[i]);
            }
        }
        return statement;
    }
}
