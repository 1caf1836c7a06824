/*
 * Lombok data holder for a database: name, charset, collation, read-only flag and creation time.
 */
package com.veldevel.ocp.obops.database.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Database {

    private String dbName;
    private String charset;
    private String collation;
    private Boolean readonly;
    private OffsetDateTime createTime;
}
