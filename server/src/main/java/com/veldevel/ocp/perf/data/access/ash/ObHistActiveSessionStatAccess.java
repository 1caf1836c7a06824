/*
 * Declares the storage operations for historical active-session sample rows: one single-row write,
 * a delete with no arguments, and read methods that all take a cluster id, a cluster name, a
 * tenant id and a start and end time in microseconds. Reads return entity lists, per-session wait
 * totals or a single Long. Some reads add a session id, a list of session ids or a row limit.
 */
package com.veldevel.ocp.perf.data.access.ash;

import com.veldevel.ocp.perf.ash.entity.monitordb.ObHistActiveSessionStatEntity;

import java.util.List;

public interface ObHistActiveSessionStatAccess {

    void addSessionStat(ObHistActiveSessionStatEntity entity);

    List<ObHistActiveSessionStatEntity> getSessionStat(Long obClusterId, String clusterName, Long obTenantId,
        Long startTimeUs, Long endTimeUs);

    Long getTotalWaitTimesUs(Long obClusterId, String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs);

    /**
     * Takes the usual cluster, tenant and time arguments plus a list of session ids. It returns
     * the nested SessionIdWaitTimeUs pairs rather than whole entities.
     */
    List<ObHistActiveSessionStatEntity.SessionIdWaitTimeUs> listTotalWaitTimesUsInSessions(Long obClusterId,
                                                                                        String clusterName,
                                                                                        Long obTenantId,
                                                                                        Long startTimeUs,
                                                                                        Long endTimeUs,
                                                                                        List<Long> sessionIds);

    /**
     * Takes no cluster, tenant or time argument.
     */
    void deleteAll();

    List<ObHistActiveSessionStatEntity> getTop3EventBySessionIdEqual(Long obClusterId, String clusterName,
        Long obTenantId, Long startTimeUs, Long endTimeUs, Long sessionId);

    List<ObHistActiveSessionStatEntity> getTop5EventGroupBySession(Long obClusterId, String clusterName, Long tenantId,
        Long startTimeUs, Long endTimeUs);

    /**
     * Here the caller passes the row count as limit.
     */
    List<ObHistActiveSessionStatEntity> getTopEventGroupByEvent(Long obClusterId, String clusterName, Long obTenantId,
        Long startTimeUs, Long endTimeUs, Long limit);

    Long getSampleCount(Long obClusterId, String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs);
}
