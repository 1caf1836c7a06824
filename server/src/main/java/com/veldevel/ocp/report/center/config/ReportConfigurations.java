/*
 * Defines two cleanup rules for report data: summary rows expire after a configured number of
 * days, and detail rows are removed once their summary row is gone, so the detail rule follows
 * whatever the summary rule deletes.
 */
package com.veldevel.ocp.report.center.config;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.service.dataclean.TableCleaningDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ReportConfigurations {

    @Autowired
    private PropertyManager propertyManager;

    @Bean
    public TableCleaningDefinition cleanReportCenterSummary() {
        return TableCleaningDefinition.builder()
                .tableName("report_center_summary")
                .condition(String.format("create_time <= date_sub(curdate(), interval %d day)", propertyManager.getReportCenterRetentionDays()))
                .priority(0)
                .build();
    }

    @Bean
    public TableCleaningDefinition cleanReportCenterDetail() {
        return TableCleaningDefinition.builder()
        .tableName("report_center_detail")
        .condition("report_id not in (select id from report_center_summary)")
        .priority(1)
        .build();
    }
}
