/*
 * Turns the "mc" startup options into a McConfig, or null when "mc-enabled" is absent. When
 * enabled, the cluster id is parsed as a long and name and role are taken as given; when disabled
 * all three are null.
 */
package com.veldevel.ocp.bootstrap.hooks;

import com.veldevel.ocp.bootstrap.spi.ArgProvider;

import java.util.Arrays;
import java.util.List;

public class McArgProvider implements ArgProvider {

    /**
     * Package-visible, non-final option names for the four multi-cluster arguments.
     */
    static String optMcEnabled = "mc-enabled";
    static String optMcClusterName = "mc-cluster-name";
    static String optMcClusterId = "mc-cluster-id";
    static String optMcClusterRole = "mc-cluster-role";
    @Override
    public String name() {
        return "mc";
    }

    @Override
    public List<ArgDefinition> definitions() {
        return Arrays.asList(
                new ArgDefinition(optMcEnabled,
                        "enable ocp multi cluster mode or not", true),
                new ArgDefinition(optMcClusterId,
                        "cluster id of ocp multi cluster mode", true),
                new ArgDefinition(optMcClusterName,
                        "cluster name of ocp multi cluster mode", true),
                new ArgDefinition(optMcClusterRole,
                        "cluster role of ocp multi cluster mode", true)
        );
    }

    @Override
    public Object parse(Args args) {
        if (!args.contains(optMcEnabled)) {
            return null;
        }
        // Anything other than "true" in any case disables.
        boolean enabled = Boolean.parseBoolean(args.get(optMcEnabled));
        // When enabled, a missing or non-numeric cluster id makes Long.parseLong throw
        // NumberFormatException.
        return enabled ? new McConfig(true,
                Long.parseLong(args.get(optMcClusterId)), args.get(optMcClusterName), args.get(optMcClusterRole))
                : new McConfig(false, null, null, null);
    }

}
