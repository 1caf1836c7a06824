/*
 * Request to create a database: name, charset, collation and a read-only flag that is treated as
 * false when null.
 */
package com.veldevel.ocp.obops.database.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateDatabaseParam {

    private String dbName;
    private String charset;
    private String collation;
    private Boolean readonly;
}
