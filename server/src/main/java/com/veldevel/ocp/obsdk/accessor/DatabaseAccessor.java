/*
 * Lists, creates and drops databases by running SQL through the given JdbcTemplate. The listing
 * reads information_schema.SCHEMATA, and the DDL is assembled as text with the name and words
 * passed through Identifiers first.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.database.model.ObDatabase;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Databases of a MySQL-mode tenant.
 */
public class DatabaseAccessor {

    private static final String LIST = "SELECT SCHEMA_NAME, DEFAULT_CHARACTER_SET_NAME, DEFAULT_COLLATION_NAME "
            + "FROM information_schema.SCHEMATA ORDER BY SCHEMA_NAME";

    private final JdbcTemplate jdbcTemplate;

    public DatabaseAccessor(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<ObDatabase> listDatabases() {
        return jdbcTemplate.query(LIST, (rs, i) -> ObDatabase.builder()
                .name(rs.getString("SCHEMA_NAME"))
                .charset(rs.getString("DEFAULT_CHARACTER_SET_NAME"))
                .collation(rs.getString("DEFAULT_COLLATION_NAME"))
                .build());
    }

    public void createDatabase(String name, String charset, String collation, boolean readonly) {
        // The name is backquoted with any backquote inside doubled; a null or empty name throws
        // before any SQL is sent.
        StringBuilder sql = new StringBuilder("CREATE DATABASE ").append(Identifiers.quote(name));
        if (charset != null) {
            // Charset and collation must be plain words of letters, digits and underscores, or
            // IllegalArgumentException is thrown; null omits the clause. Example: ("shop",
            // "utf8mb4", null, true) gives CREATE DATABASE `shop` DEFAULT CHARACTER SET utf8mb4
            // READ ONLY.
            sql.append(" DEFAULT CHARACTER SET ").append(Identifiers.word(charset));
        }
        if (collation != null) {
            sql.append(" COLLATE ").append(Identifiers.word(collation));
        }
        if (readonly) {
            sql.append(" READ ONLY");
        }
        jdbcTemplate.execute(sql.toString());
    }

    public void dropDatabase(String name) {
        jdbcTemplate.execute("DROP DATABASE " + Identifiers.quote(name));
    }
}
