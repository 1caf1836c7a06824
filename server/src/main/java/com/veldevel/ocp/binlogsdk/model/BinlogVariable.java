package com.veldevel.ocp.binlogsdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of SHOW VARIABLES for a binlog instance.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogVariable {

    private String name;

    private String value;
}
