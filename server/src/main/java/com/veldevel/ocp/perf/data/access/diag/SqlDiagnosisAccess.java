/*
 * Saves and reads SQL diagnosis rows. It writes them by plain save or by batch replace. It reads
 * them by a shared DiagnosisQueryParam as rows, aggregations or database names. It counts rows per
 * tenant, gives a trend series per tenant, and clears all rows.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface SqlDiagnosisAccess {
    void saveList(List<SqlDiagnosisEntity> entityList);

    void batchReplaceInto(List<SqlDiagnosisEntity> entityList);

    List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam diagnosisQueryParam);

    List<String> listDatabases(DiagnosisQueryParam diagnosisQueryParam);

    List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam diagnosisQueryParam);

    /**
     * Arguments come in the order start, end, cluster id, anomaly type. This differs from
     * countUserSqlGroupByTenant, which puts the cluster id first.
     */
    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
                                                        String anomalyType);

    /**
     * Delegates to the four-argument form with null for both cluster id and anomaly type.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return this.countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    /**
     * The cluster id comes before the time window here, so take care when switching between this
     * method and countGroupByTenant.
     */
    List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long obClusterId, Long startTimeUs,
                                                               Long endTimeUs, String anomalyType);

    /**
     * The caller supplies the Long to return as the fallback value.
     */
    Long foundRowsOrElse(Long orElse);

    void removeAll();

    /**
     * Takes a tenant id, a time window and an anomaly type, and returns SeriesCount points rather
     * than diagnosis rows.
     */
    List<SeriesCount> querySqlDiagnosisTendency(Long tenantId, Long startTimeUs, Long endTimeUs, String anomalyType);
}
