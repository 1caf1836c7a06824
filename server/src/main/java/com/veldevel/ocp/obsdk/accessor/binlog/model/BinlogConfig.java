/*
 * A named setting with its text value. Lombok supplies accessors, a builder and both constructors.
 */
package com.veldevel.ocp.obsdk.accessor.binlog.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogConfig {

    private String name;
    private String value;
}
