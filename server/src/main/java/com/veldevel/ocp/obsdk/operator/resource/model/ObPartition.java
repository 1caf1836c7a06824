/*
 * Holds one partition's name, numeric id and high bound, with the bound kept as text as read.
 */
package com.veldevel.ocp.obsdk.operator.resource.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObPartition {

    private String partitionName;
    private Long partitionId;
    private String highBound;
}
