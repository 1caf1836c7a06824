/*
 * Tests that PerfStatusStatistics.addValue files each ClusterStat under every performance category
 * whose count is positive, leaving a category null when no cluster qualifies. It also tests that
 * OverviewStatisticModule resolves from text ignoring case, both through fromValue and through
 * Jackson.
 */
package com.veldevel.ocp.statistics.overview.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.statistics.overview.enums.OverviewStatisticModule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PerfStatusStatisticsTest {

    /**
     * Only the slow-SQL and deadlock counts vary; every other count is zero. obClusterId is 100
     * plus id, and the name is c followed by id.
     */
    private static ClusterStat stat(long id, long slowSql, long deadLock) {
        return ClusterStat.builder().clusterId(id).obClusterId(100 + id).clusterName("c" + id).obVersion("4.2.1.0")
                .slowSqlCount(slowSql).anomalySqlCount(0L).newSqlCount(0L).longTransactionCount(0L)
                .pendingTransactionCount(0L).deadLockCount(deadLock).highRiskSqlCount(0L).optimizedCount(0L).build();
    }

    @Test
    void clustersAreFiledUnderEveryCategoryWithAPositiveCount() {
        PerfStatusStatistics statistics = new PerfStatusStatistics();
        // c1 has 3 slow SQL and 1 deadlock, c2 has only 1 slow SQL, and c3 has nothing. So the
        // slow-SQL list is c1 and c2, and the deadlock list holds c1 alone, with obClusterId 101.
        statistics.addValue(List.of(stat(1, 3, 1), stat(2, 1, 0), stat(3, 0, 0)));

        assertEquals(List.of("c1", "c2"), statistics.getSlowSqlCluster().getClusters().stream()
                .map(Cluster::getName).collect(Collectors.toList()));
        assertEquals(101L, statistics.getDeadLockCluster().getClusters().get(0).getObClusterId());
        assertEquals(1, statistics.getDeadLockCluster().getClusters().size());
        // All new-SQL counts are zero, so that category stays null rather than empty.
        assertNull(statistics.getNewSqlCluster());
    }

    @Test
    void moduleIsReadFromItsNameIgnoringCase() throws Exception {
        assertEquals(OverviewStatisticModule.PERFORMANCE, OverviewStatisticModule.fromValue("Performance"));
        // An unknown name gives null instead of throwing.
        assertNull(OverviewStatisticModule.fromValue("unknown"));
        assertEquals(OverviewStatisticModule.ALARM, new ObjectMapper().readValue("\"ALARM\"",
                OverviewStatisticModule.class));
    }
}
