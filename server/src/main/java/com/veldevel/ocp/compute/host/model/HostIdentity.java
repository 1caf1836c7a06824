/*
 * Identifies a host by id and internal IP address, with Lombok generating accessors, equality and
 * constructors.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.validation.annotation.Validated;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Validated
public class HostIdentity {
    private Long id;
    private String innerIpAddress;

    /**
     * Builds an identity from the IP alone; id stays null.
     */
    public HostIdentity(String innerIpAddress) {
        this.innerIpAddress = innerIpAddress;
    }
}
