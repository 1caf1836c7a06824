/*
 * Lombok-generated accessors pair a package's operating system with its compatible operating
 * systems.
 */
package com.veldevel.ocp.storage.softwarepackage.param;

import java.util.List;

import lombok.Data;

@Data
public class CompatibleOperatingSystemParam {

    private String packageOperatingSystem;
    private List<String> compatibleOperatingSystemList;
}
