/*
 * Converts a stored report summary entity into a ReportCenterSummary model through MapStruct. The
 * entity holds its targets as a JSON string, so the mapping expression hands that field to the
 * static helper, which turns it into a list of ReportTarget.
 */
package com.veldevel.ocp.report.center.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryEntity;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.model.ReportTarget;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ReportCenterMapper {

    /**
     * MapStruct's factory loads the implementation class named after this interface, so callers
     * can share this one instance.
     */
    ReportCenterMapper INSTANCE = Mappers.getMapper(ReportCenterMapper.class);

    @Mapping(target = "reportTargets",
            expression = "java(ReportCenterMapper.toReportTargets(entity.getReportTargets()))")
    ReportCenterSummary toReportCenterSummary(ReportCenterSummaryEntity entity);

    /**
     * A null or empty string is replaced by "[]" and parsed as an empty JSON array, so a missing
     * value does not reach the JSON parser as invalid input.
     */
    static List<ReportTarget> toReportTargets(String reportTargetJson) {
        if (StringUtils.isEmpty(reportTargetJson)) {
            reportTargetJson = "[]";
        }
        return JsonUtils.fromJsonList(reportTargetJson, ReportTarget.class);
    }
}
