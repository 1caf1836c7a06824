/*
 * Checks masking of secrets before SQL is logged. The quoted value after IDENTIFIED BY, after a
 * password setting, or inside PASSWORD(...) becomes six asterisks while its quotes and the rest of
 * the statement stay. Bind arguments are masked only when the statement sets a password.
 */
package com.veldevel.ocp.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogContentUtilsTest {

    @Test
    void masksPasswordsInSql() {
        assertEquals("CREATE USER 'u' IDENTIFIED BY '******'",
                LogContentUtils.mask("CREATE USER 'u' IDENTIFIED BY 'S3cr;et'"));
        assertEquals("ALTER USER u IDENTIFIED BY \"******\"",
                LogContentUtils.mask("ALTER USER u IDENTIFIED BY \"p@ss\""));
        assertEquals("alter proxyconfig set obproxy_sys_password = '******'",
                LogContentUtils.mask("alter proxyconfig set obproxy_sys_password = 'abc'"));
        assertEquals("SET PASSWORD FOR u = PASSWORD('******')",
                LogContentUtils.mask("SET PASSWORD FOR u = PASSWORD('abc')"));
    }

    @Test
    void leavesOtherSqlAlone() {
        String sql = "SELECT name FROM t WHERE name = 'x'";
        assertEquals(sql, LogContentUtils.mask(sql));
    }

    @Test
    void masksArgsOnlyOfSecretSettingSql() {
        assertArrayEquals(new Object[] {"******", "******"},
                LogContentUtils.maskSqlArgs("UPDATE u SET password = ? WHERE id = ?", "p", 1));
        assertArrayEquals(new Object[] {"a", 1},
                LogContentUtils.maskSqlArgs("SELECT * FROM t WHERE a = ? AND b = ?", "a", 1));
    }
}
