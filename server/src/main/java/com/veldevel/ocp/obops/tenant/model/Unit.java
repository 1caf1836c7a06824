/*
 * A single unit of a tenant, located by the server address and port it runs on, with its zone and
 * its status as text.
 */
package com.veldevel.ocp.obops.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Unit {

    private Long id;
    private String serverIp;
    private Integer serverPort;
    private String zoneName;
    private String status;
}
