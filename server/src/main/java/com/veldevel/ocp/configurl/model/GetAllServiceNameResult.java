/*
 * Lombok-backed holder of service names and a version string.
 */
package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.Data;

@Data
public class GetAllServiceNameResult {

    private List<String> serviceNames;

    private String version;
}
