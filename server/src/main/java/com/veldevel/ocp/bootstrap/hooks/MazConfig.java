/*
 * Holds the parsed multi-zone options, an enabled flag and property pairs keyed by zone name, with
 * Lombok-generated getters.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.veldevel.ocp.bootstrap.Params;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class MazConfig {

    boolean enabled;

    Map<String, List<Params.PropertyPair>> azProperties;

    public MazConfig(boolean enabled, Map<String, List<Params.PropertyPair>> azProperties) {
        this.enabled = enabled;
        this.azProperties = azProperties;
    }

}
