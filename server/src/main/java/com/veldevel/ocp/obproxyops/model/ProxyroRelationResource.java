/*
 * Two lists of names: OB cluster names and obproxy cluster names.
 */
package com.veldevel.ocp.obproxyops.model;

import java.util.List;

import lombok.Data;

@Data
public class ProxyroRelationResource {
    private List<String> obClusterNames;
    private List<String> obproxyClusterNames;
}
