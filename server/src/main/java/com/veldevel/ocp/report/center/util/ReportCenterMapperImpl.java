/*
 * Implements the entity-to-summary conversion by copying each scalar field from the entity into a
 * ReportCenterSummary builder. The JSON target string goes through the interface's static helper,
 * matching the expression declared on the @Mapping.
 */
package com.veldevel.ocp.report.center.util;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryEntity;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;

public class ReportCenterMapperImpl implements ReportCenterMapper {

    @Override
    public ReportCenterSummary toReportCenterSummary(ReportCenterSummaryEntity entity) {
        // A null entity yields a null summary, so callers must check the result rather than expect
        // an exception.
        if (entity == null) {
            return null;
        }

        ReportCenterSummary.ReportCenterSummaryBuilder reportCenterSummary = ReportCenterSummary.builder();

        reportCenterSummary.id(entity.getId());
        reportCenterSummary.userId(entity.getUserId());
        reportCenterSummary.reportName(entity.getReportName());
        reportCenterSummary.reportType(entity.getReportType());
        reportCenterSummary.status(entity.getStatus());
        reportCenterSummary.remark(entity.getRemark());
        reportCenterSummary.taskId(entity.getTaskId());
        reportCenterSummary.createTime(entity.getCreateTime());
        reportCenterSummary.updateTime(entity.getUpdateTime());
        // Using the shared helper here means a null or empty stored string becomes an empty target
        // list, as the interface's declared mapping requires.
        reportCenterSummary.reportTargets(ReportCenterMapper.toReportTargets(entity.getReportTargets()));

        return reportCenterSummary.build();
    }
}
