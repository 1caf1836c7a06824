/*
 * Subtask that creates a new snapshot for each cluster listed in the context and then fills its
 * immediate data. run first aligns the interval start with the globally latest snapshot's end so
 * that consecutive snapshots do not overlap or leave small gaps. It writes the adjusted start back
 * into the context, which the per-cluster work reads. Clusters are processed in parallel on a
 * dedicated ForkJoinPool. Each cluster gets the next snapshot id after its own latest one, and the
 * stored snapshot is re-read and compared before data is produced.
 */
package com.veldevel.ocp.perf.sql.diag.internal.task;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotService;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class GenerateImmediateSnapshotTask implements Subtask {
    @Override
    public String getName() {
        return "Generate immediate cluster snapshot";
    }

    @Override
    public int getDefaultTimeout() {
        return 180;
    }

    @Override
    public void cancel() {
    }

    /**
     * Worked cases with last end 10:00: begin 09:59 gives 10:00; begin 10:01:30 is a gap of 1
     * truncated minute, under 2, so 10:00; begin 10:05 keeps 10:05.
     */
    private OffsetDateTime adjustIntervalTime(ObHistSnapshotEntity lastSnapshot, OffsetDateTime beginIntervalTime) {
        if (null == lastSnapshot) {
            return beginIntervalTime;
        }
        OffsetDateTime lastEndIntervalTime = TimeUtils.usToUtc(lastSnapshot.getEndIntervalTime());
        // if equals, keep the begin time
        if (beginIntervalTime.equals(lastEndIntervalTime)) {
            return beginIntervalTime;
        }
        // if last is after this, use the last end time.
        if (lastEndIntervalTime.compareTo(beginIntervalTime) > 0) {
            return lastEndIntervalTime;
        }
        // if the gap to the last snapshot is small, continue from its end time.
        final long twoMinute = 2;
        if (Duration.between(lastEndIntervalTime, beginIntervalTime).abs().toMinutes() < twoMinute) {
            return lastEndIntervalTime;
        }
        return beginIntervalTime;
    }

    @Override
    public Context run(Context c) {
        GenerateSnapshotService snapshotGenerateService = BeanUtils.getBean(GenerateSnapshotService.class);
        ObHistSnapshotEntity latestSnapshot = snapshotGenerateService.getLatestSnapshot();
        OffsetDateTime beginIntervalTime = OffsetDateTime.parse(c.get(ContextKey.BEGIN_INTERVAL_TIME));
        beginIntervalTime = adjustIntervalTime(latestSnapshot, beginIntervalTime);
        // Written back because generateClusterSnapshot parses the start from the context, not from
        // this local variable.
        c.put(ContextKey.BEGIN_INTERVAL_TIME, beginIntervalTime.toString());
        List<Long> clusterIds = c.getList(ContextKey.CLUSTER_IDS)
                .stream()
                .map(Long::valueOf)
                .collect(Collectors.toList());
        // The adjusted start is already stored in the context even when there are no clusters to
        // process.
        if (CollectionUtils.isEmpty(clusterIds)) {
            return c;
        }
        // use the cluster ids in the context to generate snapshots
        ForkJoinPool forkJoinPool = Beans.generateSnapshotForkJoin();
        forkJoinPool.submit(
                () -> clusterIds.parallelStream().forEach(id -> generateClusterSnapshot(id, c)))
                .join();
        return c;
    }

    /**
     * Each call reads the interval and task instance id from the shared context; a cluster's first
     * snapshot gets id 1, otherwise for example latest 41 yields 42.
     */
    void generateClusterSnapshot(Long clusterId, Context c) {
        GenerateSnapshotService snapshotGenerateService = BeanUtils.getBean(GenerateSnapshotService.class);
        Long taskInstanceId = Long.parseLong(c.get(ContextKey.TASK_INSTANCE_ID));
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        OffsetDateTime beginIntervalTime = OffsetDateTime.parse(c.get(ContextKey.BEGIN_INTERVAL_TIME));
        OffsetDateTime endIntervalTime = OffsetDateTime.parse(c.get(ContextKey.END_INTERVAL_TIME));

        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObHistSnapshotEntity latestSnapshot = snapshotGenerateService.getLatestSnapshot(clusterEntity);
        Long newSnapshotId = latestSnapshot == null ? 1 : latestSnapshot.getSnapshotId() + 1;
        // The new id is set on the cluster entity before generateSnapshot, which receives that
        // entity.
        clusterEntity.setSnapshotId(newSnapshotId);
        ObHistSnapshotEntity obHistSnapshotEntity = snapshotGenerateService
                .generateSnapshot(clusterEntity, beginIntervalTime, endIntervalTime, taskInstanceId);
        // Data is generated only after the stored latest snapshot is confirmed to be the one just
        // created.
        this.checkSnapshot(clusterEntity, obHistSnapshotEntity);
        snapshotGenerateService.generateImmediateSnapshotData(clusterEntity, obHistSnapshotEntity);
    }

    /**
     * Re-reads the latest snapshot and requires the same id and interval bounds; otherwise
     * Validate throws with "Snapshot id conflicted", so the immediate data step is skipped for
     * that cluster.
     */
    private void checkSnapshot(ObClusterEntity clusterEntity, ObHistSnapshotEntity inputSnapshot) {
        GenerateSnapshotService snapshotGenerateService = BeanUtils.getBean(GenerateSnapshotService.class);
        ObHistSnapshotEntity entity = snapshotGenerateService.getLatestSnapshot(clusterEntity);
        Validate.isTrue(
                inputSnapshot.getSnapshotId().equals(entity.getSnapshotId())
                        && inputSnapshot.getEndIntervalTime().equals(entity.getEndIntervalTime())
                        && inputSnapshot.getBeginIntervalTime()
                        .equals(entity.getBeginIntervalTime()),
                "Snapshot id conflicted");
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
