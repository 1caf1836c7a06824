/*
 * Describes one index: its name, the table it belongs to, its type, the list of its column names,
 * its status text, and whether it is unique. Lombok generates the accessors, builder and
 * constructors.
 */
package com.veldevel.ocp.obsdk.operator.resource.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObIndex {

    private String indexName;
    private String tableName;
    private String indexType;
    private List<String> columnNames;
    private String status;
    private Boolean unique;
}
