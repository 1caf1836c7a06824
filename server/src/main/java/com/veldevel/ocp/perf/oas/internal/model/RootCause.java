/*
 * Holds one server's analysis result: anomalous SQL, baseline and analyzed intervals with CPU time
 * totals, and text causes and suggestions.
 */
package com.veldevel.ocp.perf.oas.internal.model;

import com.veldevel.ocp.common.time.Interval;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class RootCause {
    public Long serverId;
    public boolean merging;
    public Integer mergeThreadCount;
    public List<AnomalySql> anomalySql;
    public Interval baselineInterval;
    public Interval analyzeInterval;
    public boolean baselineAnalyzed;
    public Long totalCpuTimeOfBaseline;
    public Long totalCpuTime;
    public List<String> rootCause = new ArrayList<>();
    public List<String> suggestion = new ArrayList<>();


    /**
     * A merging result never counts as empty, even with no SQL listed.
     */
    public boolean isEmpty() {
        return !merging && CollectionUtils.isEmpty(anomalySql);
    }

    /**
     * Not merging and no SQL, so isEmpty returns true.
     */
    public static RootCause empty() {
        return new RootCause();
    }
}
