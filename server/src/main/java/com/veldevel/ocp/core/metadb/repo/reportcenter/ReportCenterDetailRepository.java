/*
 * Repository for ReportCenterDetailEntity with lookup and delete by report id.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ReportCenterDetailRepository extends JpaRepository<ReportCenterDetailEntity, Long> {

    /**
     * Returns an empty Optional when no row matches and throws if the report has several rows.
     */
    Optional<ReportCenterDetailEntity> findByReportId(Long reportId);

    /**
     * A JPQL bulk delete that does not load entities; it returns the number of rows removed.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ReportCenterDetailEntity d WHERE d.reportId = :reportId")
    int deleteByReportId(@Param("reportId") Long reportId);
}
