/*
 * A database's name with its charset and collation, as a Lombok data holder with builder.
 */
package com.veldevel.ocp.obsdk.accessor.database.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDatabase {

    private String name;
    private String charset;
    private String collation;
}
