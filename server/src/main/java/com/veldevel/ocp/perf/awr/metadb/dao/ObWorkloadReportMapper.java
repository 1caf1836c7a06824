/*
 * Stores and reads workload report records in the ob_workload_report_summary table through MyBatis
 * annotations. A report row is inserted first, which fills in its generated id, and later calls
 * use that id to change its status, size or task instance. Listing supports optional paging; after
 * a paged listWorkloadReport call, foundRows gives the total match count, so the two must run back
 * to back on the same database connection.
 */
package com.veldevel.ocp.perf.awr.metadb.dao;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.awr.entity.WorkloadReportDescriptionEntity;
import com.veldevel.ocp.perf.awr.param.WorkloadReportQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectKey;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ObWorkloadReportMapper {

    /**
     * After the insert, LAST_INSERT_ID() is run and its value written into entity.id, so callers
     * read the new report id from the entity they passed in.
     */
    @Insert("INSERT INTO ob_workload_report_summary "
            + "(cluster_id, ob_cluster_id, cluster_name, name, "
            + " begin_interval_time, end_interval_time, begin_snapshot_id, end_snapshot_id, "
            + "task_instance_id, status, creator, scope)"
            + " values "
            + "(#{clusterId}, #{obClusterId}, #{clusterName}, #{name}, #{beginIntervalTime}, "
            + "#{endIntervalTime}, #{beginSnapshotId}, #{endSnapshotId}, "
            + "#{taskInstanceId}, #{status}, #{creator}, #{scope})")
    @SelectKey(statement = "SELECT LAST_INSERT_ID()", keyProperty = "id", resultType = Long.class,
            before = false)
    void addReport(WorkloadReportDescriptionEntity entity);

    @Update("UPDATE ob_workload_report_summary SET status = #{status}"
            + " WHERE id = #{reportId}")
    void updateReportStatus(@Param("reportId") Long reportId, @Param("status") ReportStatus status);

    @Update("UPDATE ob_workload_report_summary SET report_size = #{reportSize}"
            + " WHERE id = #{reportId}")
    void updateReportSize(@Param("reportId") Long reportId, @Param("reportSize") Long reportSize);

    @Select("SELECT id, cluster_id, ob_cluster_id, cluster_name, name, "
            + " begin_interval_time, end_interval_time, scope, "
            + "task_instance_id, status, creator, create_time, update_time, "
            + "begin_snapshot_id, end_snapshot_id, report_size"
            + " FROM ob_workload_report_summary WHERE id = #{reportId}")
    WorkloadReportDescriptionEntity getReport(@Param("reportId") Long reportId);

    @Update("UPDATE ob_workload_report_summary SET task_instance_id = #{taskInstanceId}"
            + " WHERE id = #{reportId}")
    void updateTaskInstanceId(@Param("reportId") Long reportId, @Param("taskInstanceId")
            Long taskInstanceId);

    /**
     * Returns how many rows the latest SQL_CALC_FOUND_ROWS query on this connection would have
     * matched without its LIMIT, so it only gives the paged total right after a paged
     * listWorkloadReport call.
     */
    @Select("SELECT FOUND_ROWS()")
    Long foundRows();

    /**
     * Paging turns on only when offset and pageSize are both non-null and at least zero, and then
     * the total is also recorded for foundRows; for example offset 20 and pageSize 10 give LIMIT
     * 20, 10, the 21st to 30th report by id. Otherwise every matching row comes back. Only reports
     * of the given cluster whose begin_interval_time is strictly later than minStartIntervalTime
     * are included, and a direction named neither DESC nor ASC leaves the database's default
     * ascending order.
     */
    @Select("<script>"
            + "SELECT "
            + " <if test='offset != null and offset &gt;=0 and pageSize != null and pageSize &gt;=0 '> "
            + " SQL_CALC_FOUND_ROWS </if>"
            + "id, cluster_id, ob_cluster_id, cluster_name, name, "
            + " begin_interval_time, end_interval_time, scope, "
            + "task_instance_id, status, creator, create_time, update_time, "
            + "begin_snapshot_id, end_snapshot_id, report_size"
            + " FROM ob_workload_report_summary "
            + "WHERE cluster_id = #{clusterId} "
            + " AND begin_interval_time > #{minStartIntervalTime}"
            + " ORDER BY id "
            + " <if test='order.direction.name==\"DESC\"'> " + " DESC " + " </if>"
            + " <if test='order.direction.name==\"ASC\"'> " + " ASC " + " </if>"
            + " <if test='offset != null and offset &gt;=0 and pageSize != null and pageSize &gt;=0 '> "
            + " LIMIT #{offset}, #{pageSize} </if>"
            + "</script>")
    List<WorkloadReportDescriptionEntity> listWorkloadReport(
            WorkloadReportQueryParam queryParam);
}
