/*
 * Loads an inspection report from the metadb in three queries: the report row, then the items
 * linked to the report's tag for its object type, then the stored results of this report. The
 * first query must find a row before the other two run, since they use its tag and object type.
 * Both lists come back ordered by id but are not joined, so a caller matches a result to its item
 * by item id.
 */
package com.veldevel.ocp.inspection.internal;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.inspection.InspectionReportService;
import com.veldevel.ocp.inspection.enums.InspectionObjectType;
import com.veldevel.ocp.inspection.enums.InspectionRiskLevel;
import com.veldevel.ocp.inspection.enums.InspectionTaskState;
import com.veldevel.ocp.inspection.model.InspectionItemOverview;
import com.veldevel.ocp.inspection.model.InspectionReport;
import com.veldevel.ocp.inspection.model.InspectionReportItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads a stored report with its items: the inspection items of the report's tag and one result per item.
 */
@Service
public class InspectionReportServiceImpl implements InspectionReportService {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Override
    public InspectionReport getInspectionReportById(Long reportId) {
        // Both enum columns are parsed with valueOf, so a stored name that matches no constant
        // throws IllegalArgumentException instead of being skipped; a lookup by id yields zero or
        // one row.
        List<InspectionReport> reports = jdbcTemplate.query("SELECT id, object_type, object_id, tag_id, task_state, "
                + "error_message, item_total_count, high_risk_count, medium_risk_count, low_risk_count "
                + "FROM inspection_report WHERE id = ?", (rs, n) -> InspectionReport.builder()
                        .id(rs.getLong("id"))
                        .objectType(InspectionObjectType.valueOf(rs.getString("object_type")))
                        .objectId(rs.getLong("object_id"))
                        .tagId(rs.getLong("tag_id"))
                        .taskState(InspectionTaskState.valueOf(rs.getString("task_state")))
                        .errorMessage(rs.getString("error_message"))
                        .itemTotalCount(rs.getInt("item_total_count"))
                        .highRiskCount(rs.getInt("high_risk_count"))
                        .mediumRiskCount(rs.getInt("medium_risk_count"))
                        .lowRiskCount(rs.getInt("low_risk_count"))
                        .build(), reportId);
        // An unknown id ends here with COMMON_NOT_FOUND; without this check, get(0) below would
        // throw an index error.
        ExceptionUtils.require(!reports.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "inspection report", reportId);
        InspectionReport report = reports.get(0);
        // Lists the tag's current items, not the ones in force when the inspection ran, so an item
        // linked to the tag later shows up here with no result.
        report.inspectionItems = jdbcTemplate.query("SELECT i.id, i.identifier, i.name FROM inspection_item i "
                + "JOIN inspection_item_tag t ON t.item_id = i.id WHERE t.tag_id = ? AND i.object_type = ? "
                + "ORDER BY i.id", (rs, n) -> new InspectionItemOverview(rs.getLong(1), rs.getLong(2),
                        rs.getString(3)), report.tagId, report.objectType.name());
        // A null level means the item's check held, so it stays null instead of going through
        // valueOf, which throws on null.
        report.reportItems = jdbcTemplate.query("SELECT item_id, level, value, raw_value FROM inspection_report_item "
                + "WHERE report_id = ? ORDER BY id", (rs, n) -> new InspectionReportItem(rs.getLong(1),
                        rs.getString(2) == null ? null : InspectionRiskLevel.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getString(4)), reportId);
        return report;
    }
}
