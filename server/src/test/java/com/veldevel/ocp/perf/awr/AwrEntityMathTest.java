/*
 * Checks in-memory logic of the AWR history entities. It merges two hourly system-stat snapshots
 * and traces which snapshot supplies each merged field. It then checks that needRecord rejects
 * rows whose counters are all zero or unset and accepts a row with any nonzero counter.
 */
package com.veldevel.ocp.perf.awr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistLatchEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

class AwrEntityMathTest {

    /**
     * A fixed base time; each snapshot's create and update times are offset from it by whole
     * hours.
     */
    private static final OffsetDateTime T0 = OffsetDateTime.parse("2026-01-01T10:00:00Z");

    /**
     * Total 10 and count 60 are fixed. The times of the max and min are hour × 10 and hour × 100,
     * so a merged time shows which snapshot won.
     */
    private static ObHistSysStatEntity stat(String name, int hour, double start, double end, double max, double min) {
        return ObHistSysStatEntity.builder().obTenantId(1002L).statName(name).totalValue(10D).count(60L)
                .startValuePerSecond(start).endValuePerSecond(end).maxValuePerSecond(max).minValuePerSecond(min)
                .timeOfMaxValuePerSecond(hour * 10L).timeOfMinValuePerSecond(hour * 100L)
                .createTime(T0.plusHours(hour)).updateTime(T0.plusHours(hour + 1)).build();
    }

    @Test
    void sysStatAddMergesSnapshots() {
        ObHistSysStatEntity later = stat("qps", 1, 5, 6, 9, 2);
        // The names differ only in case and still merge. Merging hour 0 into hour 1 gives total
        // 10+10 = 20 and count 60+60 = 120. The start value 1 comes from the earlier snapshot and
        // the end value 6 from the later. The max 20 comes from hour 0, so its time is 0; the min
        // 2 comes from hour 1, so its time is 100.
        later.add(stat("QPS", 0, 1, 2, 20, 3));
        assertEquals(20D, later.getTotalValue());
        assertEquals(120L, later.getCount());
        assertEquals(1D, later.getStartValuePerSecond());
        assertEquals(6D, later.getEndValuePerSecond());
        assertEquals(20D, later.getMaxValuePerSecond());
        assertEquals(0L, later.getTimeOfMaxValuePerSecond());
        assertEquals(2D, later.getMinValuePerSecond());
        assertEquals(100L, later.getTimeOfMinValuePerSecond());

        // A different stat name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> later.add(stat("tps", 2, 1, 1, 1, 1)));
    }

    @Test
    void needRecordSkipsAllZeroRows() {
        // Rows with every counter set to 0 are not recorded. Counters left unset beside a single
        // nonzero one still record, and an entity with nothing set returns false.
        assertFalse(ObHistRpcEntity.builder().incomingCount(0L).incomingSizeByte(0L).outgoingCount(0L)
                .outgoingSizeByte(0L).netDelayTimeUs(0L).outgoingFailCount(0L).build().needRecord());
        assertTrue(ObHistRpcEntity.builder().incomingCount(0L).outgoingFailCount(1L).build().needRecord());
        assertFalse(ObHistClogEntity.builder().rpcCount(0L).build().needRecord());
        assertTrue(ObHistClogEntity.builder().rpcSuccessTimeUs(3L).build().needRecord());
        assertFalse(ObHistGtsEntity.builder().build().needRecord());
        assertTrue(ObHistLocationCacheEntity.builder().rpcRenewFailCount(1L).build().needRecord());
        assertFalse(ObHistLatchEntity.builder().getCount(0L).waitTimeMillis(0L).build().needRecord());
        assertTrue(ObHistLatchEntity.builder().spinGetCount(2L).build().needRecord());
    }
}
