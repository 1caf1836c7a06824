/*
 * Identifies one table by numeric id, name, owning database name and type text. Lombok generates
 * the accessors, builder and constructors.
 */
package com.veldevel.ocp.obsdk.operator.sql.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTable {

    private Long tableId;
    private String tableName;
    private String dbName;
    private String tableType;
}
