/*
 * Load balancer service with its name, factory name and address.
 */
package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

@Data
public class LBService {
    private Long id;
    private String name;
    private String serviceFactoryName;
    private String address;
}
