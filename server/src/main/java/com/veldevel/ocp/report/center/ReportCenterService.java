/*
 * Declares the report center operations: creating a report from parameters, paging report
 * summaries filtered by title and report types, deleting and downloading a report by id, listing
 * the fields for a report type, and syncing report status.
 */
package com.veldevel.ocp.report.center;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.report.center.model.ReportCenterField;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.params.CreateReportParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ReportCenterService {

    ReportCenterSummary createReport(CreateReportParam param);

    /**
     * Returns one page of summaries; the Pageable supplies the page number, page size and sort.
     */
    Page<ReportCenterSummary> queryReports(String title, List<ReportType> reportTypes, Pageable pageable);

    void deleteReport(Long id);

    Resource downloadReport(Long id);

    List<ReportCenterField> queryTargetFields(ReportType reportType);

    void syncReportStatus();
}
