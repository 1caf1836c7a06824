/*
 * One parameter's default value, description and whether changing it needs a reboot.
 */
package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

@Data
public class ParameterInfo {
    private String name;
    private String defaultValue;
    private String description;
    private Boolean needReboot;
}
