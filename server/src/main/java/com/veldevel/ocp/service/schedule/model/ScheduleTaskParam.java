package com.veldevel.ocp.service.schedule.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One scheduled run: the registered template's name, its resources (SCHEDULE_RESOURCE_PARAM in
 * the context, as JSON) and its own parameters (SCHEDULE_TEMPLATE_PARAM, as JSON).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleTaskParam {
    private String templateName;
    private ScheduleResourceParam scheduleResourceParam;
    private Map<String, Object> templateParam;
}
