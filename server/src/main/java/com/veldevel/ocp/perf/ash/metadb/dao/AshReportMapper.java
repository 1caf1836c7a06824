/*
 * MyBatis mapper over the ob_ash_report_summary table, which records one row per ASH report: its
 * cluster and tenant, time window, generating task instance, status and size. A report row is
 * inserted first, and its status, task instance id and size are then updated by id as the work
 * proceeds. Reads alias the interval columns to the entity's report-time properties. Paged listing
 * pairs with foundRows to get the total count.
 */
package com.veldevel.ocp.perf.ash.metadb.dao;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.ash.entity.metadb.AshReportDescriptionEntity;
import com.veldevel.ocp.perf.ash.param.AshReportQueryParam;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectKey;
import org.apache.ibatis.annotations.Update;

public interface AshReportMapper {

    /**
     * After the insert, LAST_INSERT_ID() is written back into the entity's id property, so the
     * caller reads the new id from the same object it passed in.
     */
    @Insert("INSERT INTO ob_ash_report_summary (cluster_id, ob_cluster_id, cluster_name, tenant_id, "
            + "ob_tenant_id, tenant_name, name, "
            + " begin_interval_time, end_interval_time, "
            + " task_instance_id, status, creator) "
            + "values (#{clusterId}, #{obClusterId}, #{clusterName}, #{tenantId}, #{obTenantId}, #{tenantName}, " +
            "#{name}, "
            + "#{beginReportTime}, #{endReportTime}, #{taskInstanceId}, #{status}, #{creator})")
    @SelectKey(statement = "SELECT LAST_INSERT_ID()", keyProperty = "id", resultType = Long.class, before = false)
    void addReport(AshReportDescriptionEntity report);

    @Update("UPDATE ob_ash_report_summary SET status = #{status} WHERE id = #{reportId}")
    void updateReportStatus(@Param("reportId") Long reportId, @Param("status") ReportStatus status);

    /**
     * The interval columns are aliased to begin_report_time and end_report_time so they map onto
     * the entity's report-time properties.
     */
    @Select("SELECT id, cluster_id, ob_cluster_id, cluster_name, tenant_id, ob_tenant_id, tenant_name, "
            + "name, begin_interval_time as begin_report_time, "
            + "end_interval_time as end_report_time, "
            + "task_instance_id, status, creator, create_time, update_time, report_size "
            + "FROM ob_ash_report_summary WHERE id = #{reportId}")
    AshReportDescriptionEntity getReport(@Param("reportId") Long reportId);

    @Update("UPDATE ob_ash_report_summary SET task_instance_id = #{taskInstanceId} WHERE id = #{reportId}")
    void updateTaskInstanceId(@Param("reportId") Long reportId, @Param("taskInstanceId") Long taskInstanceId);

    /**
     * Paging applies only when offset and pageSize are both non-null and non-negative; otherwise
     * every matching row is returned. For example, offset 20 and pageSize 10 give LIMIT 20, 10,
     * which is rows 21 to 30. begin_interval_time must be strictly after minStartIntervalTime.
     * With no order, no direction keyword is added and MySQL sorts ascending. create_time is
     * returned as generate_time here.
     */
    @Select("<script>SELECT "
            + " <if test='offset != null and offset &gt;=0 and pageSize != null and pageSize &gt;=0 '>"
            + " SQL_CALC_FOUND_ROWS "
            + "</if> "
            + " id, cluster_id, ob_cluster_id, cluster_name, tenant_id, ob_tenant_id, tenant_name, "
            + " name,  "
            + " begin_interval_time as begin_report_time, "
            + " end_interval_time as end_report_time,  "
            + " task_instance_id, status, creator, create_time as generate_time, update_time, report_size "
            + " FROM ob_ash_report_summary WHERE cluster_id = #{clusterId} "
            + " <if test='tenantId != null'> and tenant_id = #{tenantId} </if> "
            + " AND begin_interval_time > #{minStartIntervalTime} ORDER BY id "
            + " <if test='order != null and order.direction.name==\"DESC\"'> "
            + " DESC "
            + " </if>"
            + " <if test='order != null and order.direction.name==\"ASC\"'> "
            + " ASC "
            + " </if>"
            + " <if test='offset != null and offset &gt;=0 and pageSize != null and pageSize &gt;=0 '> "
            + " LIMIT #{offset}, #{pageSize} "
            + "</if></script>")
    List<AshReportDescriptionEntity> listAshReport(AshReportQueryParam queryParam);

    /**
     * FOUND_ROWS() counts the last SQL_CALC_FOUND_ROWS query on the same connection, so call this
     * right after a paged listAshReport in one session.
     */
    @Select("SELECT FOUND_ROWS()")
    Long foundRows();

    /**
     * There is no WHERE clause, so every report row is removed.
     */
    @Delete("DELETE FROM ob_ash_report_summary ")
    Long deleteAll();

    @Update("UPDATE ob_ash_report_summary SET report_size = #{reportSize} WHERE id = #{reportId}")
    void updateReportSize(@Param("reportId") Long reportId, @Param("reportSize") Long reportSize);
}
