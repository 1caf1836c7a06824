/*
 * Pairs an address with a port; Lombok generates accessors, equality and both constructors.
 */
package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyAddressAndPortWrapper {
    private String address;
    private Integer port;
}
