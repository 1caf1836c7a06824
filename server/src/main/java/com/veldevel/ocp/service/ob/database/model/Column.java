/*
 * Describes one column of a table: the owning table name, the column name and the data type, as
 * strings.
 */
package com.veldevel.ocp.service.ob.database.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Column {

    private String tableName;
    private String columnName;
    private String dataType;
}
