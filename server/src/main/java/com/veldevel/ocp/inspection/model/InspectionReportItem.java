package com.veldevel.ocp.inspection.model;

import com.veldevel.ocp.inspection.enums.InspectionRiskLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of one item in a report. level is null when the item's check holds. value is the displayed
 * result, with the current value in brackets, e.g. "expected 0, current (60)"; rawValue is the current value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InspectionReportItem {
    public Long itemId;
    public InspectionRiskLevel level;
    public String value;
    public String rawValue;
}
