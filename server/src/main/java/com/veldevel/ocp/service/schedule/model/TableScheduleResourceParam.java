/*
 * Carries table targets as entries of tenant id, database name and table names; the registry turns
 * it into JSON for the task. Equality and hashing use only the tables list, skipping the
 * field-less base class.
 */
package com.veldevel.ocp.service.schedule.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Tables a schedule works on, grouped by tenant and database.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class TableScheduleResourceParam extends ScheduleResourceParam {

    private List<MultiTableResourceIdentifier> tables;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MultiTableResourceIdentifier {
        private Long tenantId;
        private String databaseName;
        private List<String> tableNames;
    }
}
