/*
 * On each run, takes every cluster from ClusterDaoManager and passes them one at a time to
 * OasSqlCuringService.inspect. The interval is ocp.perf.oas.sql-curing.interval-ms, 300000 ms by
 * default.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the CPU-anomaly SQL curing inspection of every cluster once per analysis window (5 minutes, the
 * default analyzeRangeMin of its config).
 */
@Slf4j
@Component
public class OasSqlCuringSchedule {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OasSqlCuringService oasSqlCuringService;

    /**
     * A fixed delay is counted from the end of the previous run, so a slow pass pushes the next
     * one back instead of overlapping it. The first run waits the same interval.
     */
    @Scheduled(initialDelayString = "${ocp.perf.oas.sql-curing.interval-ms:300000}",
            fixedDelayString = "${ocp.perf.oas.sql-curing.interval-ms:300000}")
    public void inspect() {
        clusterDaoManager.allCluster().forEach(cluster -> {
            // The catch is inside the loop, so one failing cluster is logged at warn with its
            // stack trace and the remaining clusters are still inspected.
            try {
                oasSqlCuringService.inspect(cluster);
            } catch (Exception e) {
                log.warn("Failed to inspect cluster {} for anomaly SQL", cluster.getName(), e);
            }
        });
    }
}
