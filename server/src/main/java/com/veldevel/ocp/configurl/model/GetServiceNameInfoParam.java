/*
 * Request parameter pairing one proxy cluster name with a list of service names; Lombok generates
 * the accessors, both constructors and a builder.
 */
package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GetServiceNameInfoParam {

    // ObProxyClusterName
    private String obproxyClusterName;

    private List<String> serviceNames;

}
