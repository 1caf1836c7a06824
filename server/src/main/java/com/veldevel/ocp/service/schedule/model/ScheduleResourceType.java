package com.veldevel.ocp.service.schedule.model;

/**
 * Kind of resource a scheduled template works on.
 */
public enum ScheduleResourceType {
    TENANT,
    TABLE
}
