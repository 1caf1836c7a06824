package com.veldevel.ocp.inspection;

import com.veldevel.ocp.inspection.model.InspectionReport;

/**
 * Reads stored inspection reports.
 */
public interface InspectionReportService {

    /**
     * Fails with COMMON_NOT_FOUND when no report has the id.
     */
    InspectionReport getInspectionReportById(Long reportId);
}
