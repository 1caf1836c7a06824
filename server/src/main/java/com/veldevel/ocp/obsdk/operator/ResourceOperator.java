/*
 * Lists a table's indexes with their column names by reading index and index-column views. A
 * lookup by database id first resolves the database name, then passes it to the name-based lookup.
 * That lookup walks a joined, ordered result in which each index appears once per column, and
 * folds those rows into one ObIndex per index name.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Schema objects of tenants as the sys tenant sees them.
 */
public class ResourceOperator {

    private static final String DATABASE_NAME = "SELECT DATABASE_NAME FROM oceanbase.__all_virtual_database "
            + "WHERE TENANT_ID = ? AND DATABASE_ID = ?";

    /**
     * The LEFT JOIN keeps indexes that have no column rows. Ordering by index name and then column
     * position lets each index's columns be appended in order.
     */
    private static final String TABLE_INDEXES = "SELECT i.INDEX_NAME, i.TABLE_NAME, i.INDEX_TYPE, i.UNIQUENESS, "
            + "i.STATUS, c.COLUMN_NAME FROM oceanbase.CDB_INDEXES i LEFT JOIN oceanbase.CDB_IND_COLUMNS c "
            + "ON c.CON_ID = i.CON_ID AND c.INDEX_OWNER = i.OWNER AND c.INDEX_NAME = i.INDEX_NAME "
            + "AND c.TABLE_NAME = i.TABLE_NAME "
            + "WHERE i.CON_ID = ? AND i.TABLE_OWNER = ? AND i.TABLE_NAME = ? ORDER BY i.INDEX_NAME, c.COLUMN_POSITION";

    private final JdbcTemplate jdbcTemplate;

    public ResourceOperator(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Indexes of a table given by database id (clusters before 4.0 record the database id).
     */
    public List<ObIndex> getTableIndexes(Long obTenantId, Long obDbId, String tableName) {
        // An unknown tenant id or database id yields no name and therefore an empty list.
        List<String> names = jdbcTemplate.queryForList(DATABASE_NAME, String.class, obTenantId, obDbId);
        if (names.isEmpty()) {
            return new ArrayList<>();
        }
        // If several rows match, only the first name is used.
        return getTableIndexes(obTenantId, names.get(0), tableName);
    }

    /**
     * Indexes of a table with their columns in index order.
     */
    public List<ObIndex> getTableIndexes(Long obTenantId, String dbName, String tableName) {
        // The LinkedHashMap merges the several rows of one index into a single entry and keeps the
        // indexes in the query's index-name order.
        Map<String, ObIndex> indexes = new LinkedHashMap<>();
        jdbcTemplate.query(TABLE_INDEXES, rs -> {
            String indexName = rs.getString("INDEX_NAME");
            // The header fields come from the first row seen for an index, and later rows only add
            // columns. For example, rows (idx_a, c1), (idx_a, c2), (idx_b, c3) give idx_a with
            // [c1, c2] and idx_b with [c3].
            ObIndex index = indexes.computeIfAbsent(indexName, k -> {
                try {
                    return ObIndex.builder()
                            .indexName(k)
                            .tableName(rs.getString("TABLE_NAME"))
                            .indexType(rs.getString("INDEX_TYPE"))
                            .unique("UNIQUE".equalsIgnoreCase(rs.getString("UNIQUENESS")))
                            .status(rs.getString("STATUS"))
                            .columnNames(new ArrayList<>())
                            .build();
                } catch (java.sql.SQLException e) {
                    // The mapping function can't throw the checked SQLException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            });
            String column = rs.getString("COLUMN_NAME");
            // COLUMN_NAME is null when the LEFT JOIN found no column for the index; such an index
            // keeps an empty column list.
            if (column != null) {
                index.getColumnNames().add(column);
            }
        }, obTenantId, dbName, tableName);
        return new ArrayList<>(indexes.values());
    }
}
