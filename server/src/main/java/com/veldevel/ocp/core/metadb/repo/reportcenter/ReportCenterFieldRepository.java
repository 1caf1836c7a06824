package com.veldevel.ocp.core.metadb.repo.reportcenter;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReportCenterFieldRepository extends JpaRepository<ReportCenterFieldEntity, Long> {

    /** Fields of both levels, in catalogue order (the report's column order). */
    @Query("SELECT f FROM ReportCenterFieldEntity f WHERE f.reportType = :reportType ORDER BY f.id")
    List<ReportCenterFieldEntity> findByReportType(@Param("reportType") ReportType reportType);

    /** Keys of the level-1 fields (the columns of the report's rows), in catalogue order. */
    @Query("SELECT f.key FROM ReportCenterFieldEntity f WHERE f.reportType = :reportType AND f.reportLevel = 1 "
            + "ORDER BY f.id")
    List<String> findAllKeysByReportType(@Param("reportType") ReportType reportType);
}
