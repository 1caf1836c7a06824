/*
 * Serves per-tenant anomaly SQL statistics for a time window by forwarding each call straight to
 * OasDiagnosisDao and returning its list as is. A four-argument form also takes a cluster id and
 * name, and a two-argument form takes only the window. The class holds no state beyond the
 * injected DAO.
 */
package com.veldevel.ocp.perf.oas.internal.access;

import com.veldevel.ocp.perf.data.access.oas.OasDiagnosisDataAccess;
import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasDiagnosisDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Registered only when ocp.env is not "oas", compared case-insensitively. Each method passes its
 * arguments unchanged to OasDiagnosisDao.
 */
@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
public class OasDiagnosisDbAccessImpl implements OasDiagnosisDataAccess {

    /**
     * Field-injected by Spring, so it is null in an instance built with new outside the container.
     */
    @Autowired
    private OasDiagnosisDao oasDiagnosisDao;

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName) {
        return oasDiagnosisDao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId, clusterName);
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return oasDiagnosisDao.countGroupByTenant(startTimeUs, endTimeUs);
    }

}
