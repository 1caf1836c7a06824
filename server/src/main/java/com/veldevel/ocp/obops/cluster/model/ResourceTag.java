/*
 * A single key/value tag; Cluster carries a list of these.
 */
package com.veldevel.ocp.obops.cluster.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceTag {

    private String key;
    private String value;
}
