package com.veldevel.ocp.inspection.model;

import com.veldevel.ocp.inspection.enums.InspectionObjectType;
import com.veldevel.ocp.inspection.enums.InspectionTaskState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One inspection of an object against the items of a tag, with the risk counts per level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InspectionReport {
    public Long id;
    public InspectionObjectType objectType;
    public Long objectId;
    public Long tagId;
    public InspectionTaskState taskState;
    public String errorMessage;
    public int itemTotalCount;
    public int highRiskCount;
    public int mediumRiskCount;
    public int lowRiskCount;
    public List<InspectionItemOverview> inspectionItems;
    public List<InspectionReportItem> reportItems;
}
