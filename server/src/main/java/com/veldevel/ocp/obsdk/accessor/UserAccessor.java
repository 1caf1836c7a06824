/*
 * Lists user names and issues CREATE USER and GRANT as text statements. Names and the password
 * pass through Identifiers before being spliced in.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.database.model.ObUser;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Users of a MySQL-mode tenant and their privileges.
 */
public class UserAccessor {

    /**
     * mysql.user holds a row per user and host, so DISTINCT lists each name once.
     */
    private static final String LIST = "SELECT DISTINCT User AS USER_NAME FROM mysql.user ORDER BY User";

    private final JdbcTemplate jdbcTemplate;

    public UserAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<ObUser> listUsers() {
        // Only the name is read; locked stays null.
        return jdbcTemplate.query(LIST, (rs, i) -> ObUser.builder()
                .username(rs.getString("USER_NAME"))
                .build());
    }

    public void createUser(String username, String password) {
        jdbcTemplate.update("CREATE USER " + Identifiers.quoteString(username) + " IDENTIFIED BY "
                + Identifiers.quoteString(password));
    }

    /**
     * GRANT privileges ON db.* (or *.* when db is null) TO user.
     */
    public void grant(String username, List<String> privileges, String dbName) {
        // Null or empty privileges send no statement.
        if (privileges == null || privileges.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("GRANT ");
        for (int i = 0; i < privileges.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(Identifiers.privilege(privileges.get(i)));
        }
        // A null dbName grants on *.*; a given one grants on that database's tables only.
        sql.append(" ON ").append(dbName == null ? "*" : Identifiers.quote(dbName)).append(".* TO ")
                .append(Identifiers.quoteString(username));
        jdbcTemplate.execute(sql.toString());
    }
}
