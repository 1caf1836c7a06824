/*
 * Defines a scheduled job that generates cluster snapshots covering the last hour. getTemplate
 * chains three steps: an immediate snapshot task, a wait node, and a deferred snapshot task bound
 * to the CLUSTER_IDS context key. getArgument fills that key with enabled cluster ids, along with
 * the interval bounds and a concurrency value. ready() rebuilds the argument and lets the job
 * start only when that id list is not empty.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.sql.SnapshotProperties;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.internal.task.GenerateDeferredSnapshotTask;
import com.veldevel.ocp.perf.sql.diag.internal.task.GenerateImmediateSnapshotTask;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class CollectClusterSnapshotSchedule implements ScheduleTemplateFactory {

    /**
     * The deferred step reads the same CLUSTER_IDS key that getArgument writes. Renaming the key
     * on one side only would leave that step without clusters.
     */
    @Override
    public Template getTemplate() {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name("Collect cluster hour metric")
                .andThen(new GenerateImmediateSnapshotTask())
                .andThen(new WaitNode())
                .andThen(new GenerateDeferredSnapshotTask(), ContextKey.CLUSTER_IDS.getValue())
                .build();
    }

    @Override
    public Argument getArgument() {
        // Beans are fetched from the application context on each call rather than injected. Every
        // call therefore reads the properties as they stand at that moment.
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        SnapshotProperties snapshotProperties = BeanUtils.getBean(SnapshotProperties.class);
        SqlStatProperties properties = BeanUtils.getBean(SqlStatProperties.class);
        Argument argument = new Argument();

        // When disabled, the argument stays empty. ready() then returns false and the job does not
        // run.
        if (!snapshotProperties.enableGenerateSnapshot(null)) {
            log.warn("Snapshot service is disabled. Please check config: ocp.perf.snapshot.generation.enable");
        } else if (ObSdkUtils.versionBefore(properties.getVersionOfMonitor(), "2.2.0")
                && !snapshotProperties.getEnableGenerateSnapshotInOb147()) {
            // This branch is taken when the monitor version is before 2.2.0 and the 147x
            // meta-cluster flag is off. On 2.2.0 or later that flag is never consulted.
            log.warn("Snapshot service is disabled in version:{}." +
                    " Please check config: ocp.perf.snapshot.generation.enable.in.147x-meta-cluster",
                    properties.getVersionOfMonitor());
        } else {
            // If no cluster exists, or none passes the name filter, an empty CLUSTER_IDS list is
            // stored. ready() then returns false.
            List<ObClusterEntity> clusterEntities = clusterDaoManager.allCluster();
            // Clusters are filtered by name against the same enable setting and passed on as
            // string ids.
            List<String> clusterIds = clusterEntities.stream()
                    .filter(c -> snapshotProperties.enableGenerateSnapshot(c.getName()))
                    .map(c -> Long.toString(c.getId()))
                    .collect(Collectors.toList());
            argument.putList(ContextKey.CLUSTER_IDS.getValue(), clusterIds);

            // The window is the last hour ending now, written as ISO-8601 strings with offset. For
            // example, now 10:00+08:00 gives begin 09:00+08:00.
            OffsetDateTime endIntervalTime = OffsetDateTime.now();
            OffsetDateTime startIntervalTime = endIntervalTime.minusHours(1);

            argument.put(ContextKey.BEGIN_INTERVAL_TIME, startIntervalTime.toString());
            argument.put(ContextKey.END_INTERVAL_TIME, endIntervalTime.toString());
            // Concurrency is set only when snapshots are enabled. It comes from the shared
            // property manager rather than from the snapshot properties.
            argument.setConcurrency(Beans.propertyManager().getGenerateDeferredSnapshotConcurrency());
        }
        return argument;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public boolean ready() {
        // This rebuilds the whole argument, including the cluster query, on every call. It is true
        // only if at least one cluster is enabled.
        return CollectionUtils.isNotEmpty(getArgument().getList(ContextKey.CLUSTER_IDS.getValue()));
    }

}
