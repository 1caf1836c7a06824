/*
 * Spring Data access to report summaries: lookup by user and report name, the list of reports not
 * yet SUCCESSFUL, and a bulk status update that joins a running transaction or starts its own.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ReportCenterSummaryRepository extends JpaRepository<ReportCenterSummaryEntity, Long>,
        JpaSpecificationExecutor<ReportCenterSummaryEntity> {

    /**
     * Derived query returning an Optional, so more than one row with the same user and name makes
     * the call fail instead of picking one.
     */
    Optional<ReportCenterSummaryEntity> findByUserIdAndReportName(Long userId, String reportName);

    /** Reports whose status may still change: CREATING and FAILED. */
    @Query("SELECT s FROM ReportCenterSummaryEntity s WHERE s.status <> "
            + "com.veldevel.ocp.core.metadb.repo.reportcenter.ReportStatus.SUCCESSFUL")
    List<ReportCenterSummaryEntity> findNotTerminated();

    /**
     * Bulk JPQL update that bypasses loaded entities, so a summary already in the persistence
     * context keeps its old status; it returns the number of rows changed, 0 for an unknown id.
     */
    @Modifying
    @Transactional
    @Query("UPDATE ReportCenterSummaryEntity s SET s.status = :status WHERE s.id = :id")
    int updateStatusById(@Param("id") Long id, @Param("status") ReportStatus status);
}
