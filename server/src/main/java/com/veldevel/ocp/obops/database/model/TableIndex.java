package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An index of a table, named as table and index.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableIndex {

    private String tableName;

    private String indexName;

    private List<String> columnNames;

    public TableIndex(String tableName, String indexName) {
        this.tableName = tableName;
        this.indexName = indexName;
    }
}
