/*
 * Stand-in for the host agent (part of AgentStandIn): the fact-reading route the inspection of a host calls,
 * "system/facts" with {"facts": [key, ...]}, answered with {key: value} from the host's state (AgentHostState):
 * kernel parameters, security limits, swap, THP, SELinux, clock source and other system settings, OS services,
 * packages and users. The setting routes of AgentRoutes change the same state.
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SystemFactRoutes {

    private SystemFactRoutes() {}

    public static void registerAll() {
        AgentRoutes.register("system/facts", (host, body) -> {
            Map<String, String> facts = new LinkedHashMap<>();
            for (JsonNode key : body.path("facts")) {
                facts.put(key.asText(), fact(host, key.asText()));
            }
            return facts;
        });
    }

    /** The value of one fact, or null for an unknown one. */
    static String fact(AgentHostState host, String key) {
        String[] parts = key.split(":", 3);
        switch (parts[0]) {
            case "kernel_param":
                return host.kernelParams.get(parts[1]);
            case "system":
                return host.system.get(parts[1]);
            case "service":
                return Boolean.TRUE.equals(host.services.get(parts[1])) ? "active" : "inactive";
            case "package":
                return host.packages().stream().anyMatch(p -> p.name().equals(parts[1])) ? "installed" : "absent";
            case "user":
                return host.users.containsKey(parts[1]) ? "present" : "absent";
            case "limit": {
                ObjectNode req = JsonNodeFactory.instance.objectNode().put("userName", parts[1]).put("option", parts[2]);
                @SuppressWarnings("unchecked")
                Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) AgentRoutes
                        .get("system/security_limit/get").handle(host, req)).get("limitInfo");
                return (String) info.get("softValue");
            }
            default:
                return null;
        }
    }
}
