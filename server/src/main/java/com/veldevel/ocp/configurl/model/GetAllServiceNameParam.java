/*
 * Holds one optional proxy cluster name, set by builder, setter or the all-args constructor.
 */
package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetAllServiceNameParam {

    // ObProxyClusterName
    private String obproxyClusterName;
}
