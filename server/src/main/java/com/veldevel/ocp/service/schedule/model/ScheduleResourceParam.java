package com.veldevel.ocp.service.schedule.model;

/**
 * The resources a schedule works on; one subclass per {@link ScheduleResourceType}.
 */
public abstract class ScheduleResourceParam {
}
