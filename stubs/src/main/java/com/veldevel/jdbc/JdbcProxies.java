/*
 * Part of the stand-in driver for "jdbc:oceanbase:" URLs (see Driver): wraps the MariaDB connection and its
 * statements so that every SQL text passes through SqlRewriter before MariaDB sees it.
 */
package com.veldevel.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

final class JdbcProxies {

    private JdbcProxies() {
    }

    static Connection connection(Connection target) {
        return (Connection) Proxy.newProxyInstance(JdbcProxies.class.getClassLoader(),
            new Class<?>[] {Connection.class}, new ConnectionHandler(target));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** unwrap/isWrapperFor answer for the proxy first, then for what it wraps. */
    private static Object wrapperMethod(Object proxy, Object target, Method method, Object[] args) throws Throwable {
        Class<?> iface = (Class<?>) args[0];
        if ("unwrap".equals(method.getName())) {
            return iface.isInstance(proxy) ? proxy : invoke(target, method, args);
        }
        return iface.isInstance(proxy) || (Boolean) invoke(target, method, args);
    }

    private static final class ConnectionHandler implements InvocationHandler {

        private final Connection target;

        ConnectionHandler(Connection target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createStatement":
                    return statement((Statement) JdbcProxies.invoke(target, method, args), (Connection) proxy);
                case "prepareStatement":
                case "prepareCall":
                case "nativeSQL":
                    args[0] = SqlRewriter.rewrite((String) args[0]);
                    return JdbcProxies.invoke(target, method, args);
                case "unwrap":
                case "isWrapperFor":
                    return wrapperMethod(proxy, target, method, args);
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "oceanbase-standin:" + target;
                default:
                    return JdbcProxies.invoke(target, method, args);
            }
        }
    }

    private static Statement statement(Statement target, Connection connection) {
        Class<?> type = target instanceof CallableStatement ? CallableStatement.class
            : target instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return (Statement) Proxy.newProxyInstance(JdbcProxies.class.getClassLoader(), new Class<?>[] {type},
            new StatementHandler(target, connection));
    }

    private static final class StatementHandler implements InvocationHandler {

        private final Statement target;
        private final Connection connection;

        StatementHandler(Statement target, Connection connection) {
            this.target = target;
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("getConnection".equals(name)) {
                return connection;
            }
            if ("unwrap".equals(name) || "isWrapperFor".equals(name)) {
                return wrapperMethod(proxy, target, method, args);
            }
            if ((name.startsWith("execute") || "addBatch".equals(name)) && args != null && args.length > 0
                && args[0] instanceof String) {
                args[0] = SqlRewriter.rewrite((String) args[0]);
            }
            return JdbcProxies.invoke(target, method, args);
        }
    }
}
