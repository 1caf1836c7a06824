/*
 * Request payload carrying an agent home path and a list of key/value config items. Callers can
 * fill the list through the builder, the all-args constructor or setters, or grow it one entry at
 * a time with addConfig.
 */
package com.veldevel.ocp.executor.model.agent.request;

import com.veldevel.ocp.executor.model.agent.ConfigItem;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpdateAgentConfigRequest {
    private String agentHome;
    /**
     * The builder also starts from this initial list unless configs is set.
     */
    @Builder.Default
    private List<ConfigItem> configs = new ArrayList<>();

    /**
     * Adds to the current list in place and returns this so calls chain; a null or unmodifiable
     * list set from outside makes the add throw.
     */
    public UpdateAgentConfigRequest addConfig(String key, String value) {
        configs.add(ConfigItem.builder().key(key).value(value).build());
        return this;
    }
}
