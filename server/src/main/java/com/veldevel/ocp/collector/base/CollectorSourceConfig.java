/*
 * Holds one collector source's settings: trigger type and event name, linked scenario details, an
 * enabled flag and parameters as JSON text; Lombok adds accessors, constructors and a builder.
 */
package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CollectorSourceConfig {

    private Long id;

    private String triggerType;

    private String triggerEventName;

    private Long scenarioId;

    private String scenarioName;

    private String scenarioDisplayName;

    private String scenarioDescription;

    private String description;

    /**
     * Boxed, so it stays null until set, as every field does after the no-args constructor.
     */
    private Boolean enabled;

    private String paramMapJson;
}
