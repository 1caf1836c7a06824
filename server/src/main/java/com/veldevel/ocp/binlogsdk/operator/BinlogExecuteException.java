/*
 * Carries a failed binlog SQL statement together with the connection settings, the bound arguments
 * and the JDBC error details of the SQLException it wraps. BinlogTemplate builds it with SQL and
 * arguments that are already masked.
 */
package com.veldevel.ocp.binlogsdk.operator;

import java.sql.SQLException;

import lombok.Getter;

@Getter
public class BinlogExecuteException extends RuntimeException {

    private final ConnectProperties connectProperties;
    private final String sql;
    private final Object[] args;
    private final String sqlState;
    private final int errorCode;
    private final String debugMessage;

    public BinlogExecuteException(ConnectProperties connectProperties, String sql, Object[] args, SQLException ex) {
        super(ex.getMessage(), ex);
        this.connectProperties = connectProperties;
        this.sql = sql;
        this.args = args;
        this.errorCode = ex.getErrorCode();
        this.sqlState = ex.getSQLState();
        // Gives a one-line summary for logs, while the exception message itself stays the driver's
        // message.
        this.debugMessage = String.format("SQL [%s]; SQL state [%s]; error code [%s]; message [%s]",
                sql, ex.getSQLState(), ex.getErrorCode(), ex.getMessage());
    }
}
