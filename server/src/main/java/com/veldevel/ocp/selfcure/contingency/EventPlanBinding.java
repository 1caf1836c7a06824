/*
 * Lombok data holder tying an event name and level to a plan and its string parameters.
 */
package com.veldevel.ocp.selfcure.contingency;

import java.util.Map;

import lombok.Data;

@Data
public class EventPlanBinding {
    private Long id;
    private String eventName;
    private String level;
    private String planName;
    private String targetParamName;
    private Map<String, String> paramMap;
}
