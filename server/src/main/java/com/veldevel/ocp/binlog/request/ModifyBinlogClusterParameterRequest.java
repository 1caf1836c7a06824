/*
 * Single name and value to set on a binlog cluster parameter, built with Lombok's builder.
 */
package com.veldevel.ocp.binlog.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyBinlogClusterParameterRequest {

    private String name;

    private String value;
}
