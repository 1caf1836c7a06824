/*
 * Request body carrying the inner IP addresses of the hosts to check before they are created.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreCreateHostCheckRequest {

    private List<String> innerIpAddressList;

}
